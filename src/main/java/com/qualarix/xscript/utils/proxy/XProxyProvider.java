/*
 * Routes content-provider requests to provider classes registered at runtime, choosing the target
 * by the authority of each request's URI. registerProvider records a ProviderInfo per authority in
 * a static table, and getProvider builds, attaches and caches one instance per authority on first
 * use. Each data or file call resolves the target, sets the target's calling package to this
 * provider's caller, forwards the call, and restores the previous value in a finally block.
 * Lifecycle callbacks (configuration, memory, shutdown) are fanned out to every registered
 * provider, and onCreate instantiates them all up front.
 */
package com.qualarix.xscript.utils.proxy;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.qualarix.xscript.ErrorLogger;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A single host provider that stands in for any number of registered providers, so one manifest
 * entry can serve several authorities.
 */
public class XProxyProvider extends ContentProvider {

    public static final String TAG = "com.qualarix.xscript.utils.proxy.XProxyProvider";

    /**
     * Live instances keyed by authority. The key is the same String object held by the registered
     * ProviderInfo, so an entry stays as long as that info remains in providerInfos.
     */
    private Map<String, ContentProvider> providerCache = new WeakHashMap<>();

    /**
     * Static, so registrations are shared by every instance of this class and must exist before a
     * request for that authority arrives.
     */
    private static Map<String, ProviderInfo> providerInfos = new HashMap<>();

    /**
     * Returns the cached instance for an authority or builds one from its registered info. It
     * returns null when nothing is registered under the authority. Synchronized on this instance
     * so two concurrent first requests do not both create and attach a provider.
     */
    private synchronized ContentProvider getProvider(Context context, String authority) {
        ContentProvider provider = providerCache.get(authority);
        if (provider != null) {
            return provider;
        }
        ProviderInfo providerInfo = providerInfos.get(authority);
        if (providerInfo == null) {
            Log.e(TAG, "Provider:" + authority + " not register yet!");
            return null;
        }
        try {
            // The class is loaded by name and created through its no-argument constructor, so
            // every registered class needs a public one.
            Class<?> providerClass = Class.forName(providerInfo.name);
            provider = (ContentProvider) providerClass.newInstance();
            // Attaching gives the new instance this provider's context and the registered info,
            // which also runs its onCreate.
            provider.attachInfo(context, providerInfo);
            // Cached only after attaching succeeds; the key comes from the info rather than the
            // argument, but both are the same string.
            providerCache.put(providerInfo.authority, provider);
        } catch (Exception e) {
            // On failure the exception is only logged: the result is null if loading or
            // construction failed, otherwise the instance built so far.
            Log.e(TAG, " ", e);
        }
        return provider;
    }

    /**
     * getCallingPackage is only available from KitKat, so older releases report null and the
     * target sees no caller package.
     */
    private String getCallerPackage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getCallingPackage();
        } else {
            return null;
        }
    }

    // Sets the provider's calling package via reflection and returns the previous value
    private static String swapCallingPackage(ContentProvider provider, String packageName) {
        // The reflected setter is only used from KitKat on; below that nothing is changed, and
        // null is returned as the previous value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return null;
        }
        try {
            // setCallingPackage is looked up on ContentProvider itself, not the subclass, because
            // getDeclaredMethod does not search superclasses.
            Method method = ContentProvider.class.getDeclaredMethod("setCallingPackage", String.class);
            method.setAccessible(true);
            return (String) method.invoke(provider, packageName);
        } catch (Exception e) {
            // On a reflection failure null is returned, so the later restore call in the caller
            // passes null back to the setter.
            ErrorLogger.log(e);
            return null;
        }
    }

    /**
     * Builds an instance for every registered authority, creating missing ones through
     * getProvider, and skips any that could not be created.
     */
    private List<ContentProvider> getAllProviders(Context context) {
        List<ContentProvider> out = new ArrayList<>();
        // Iterates over a copy of the table so a registerProvider call during the loop cannot
        // break the iteration.
        for (Map.Entry<String, ProviderInfo> entry : new HashMap<>(providerInfos).entrySet()) {
            ContentProvider provider = getProvider(context, entry.getKey());
            if (provider == null) {
                continue;
            }
            out.add(provider);
        }
        return out;
    }

    /**
     * Registering an authority that is already known replaces its info, but an instance already
     * cached for that authority keeps being used.
     */
    public static void registerProvider(Class<? extends ContentProvider> cls, String authority, boolean export) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.name = cls.getName();
        info.exported = export;
        // grantUriPermissions is set on every registration regardless of the export flag.
        info.grantUriPermissions = true;
        providerInfos.put(authority, info);
    }

    /**
     * Runs each operation against the provider for its own URI's authority, so one batch can span
     * several registered providers.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final int numOperations = operations.size();
        final ContentProviderResult[] results = new ContentProviderResult[numOperations];
        // Operations run in order, and results is passed into apply so that back references can
        // read results of earlier entries. For example, with three operations where the second
        // names an unregistered authority, entry 1 gets a placeholder and entry 2 can still refer
        // back to entry 0.
        for (int i = 0; i < numOperations; i++) {
            try {
                ContentProviderOperation operation = operations.get(i);
                ContentProvider provider = getProvider(getContext(), operation.getUri().getAuthority());
                // An unregistered authority does not stop the batch; the slot gets a placeholder
                // result, carrying the URI when there is one, otherwise a count of 0.
                if (provider == null) {
                    Uri uri = operation.getUri();
                    if (uri == null) {
                        results[i] = new ContentProviderResult(0);
                    } else {
                        results[i] = new ContentProviderResult(uri);
                    }
                    continue;
                }
                // The calling package is swapped per operation because consecutive operations may
                // target different provider instances.
                String oldPackage = swapCallingPackage(provider, getCallerPackage());
                try {
                    results[i] = operation.apply(provider, results, i);
                } finally {
                    swapCallingPackage(provider, oldPackage);
                }
            } catch (Exception e) {
                // Any failure is logged and rethrown, which ends the batch. Operations already
                // applied stay applied and the remaining ones are not run.
                Log.d(TAG, "", e);
                throw e;
            }
        }
        return results;
    }

    /**
     * Only the host itself is attached here; registered providers are attached individually when
     * getProvider creates them.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
    }

    /**
     * Every forwarding method below follows this pattern: resolve by authority, return a neutral
     * value (0, null or false) when no provider is registered, swap the calling package, forward,
     * then restore it in finally even if the target throws.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null) {
            return 0;
        }
        String oldPackage = swapCallingPackage(provider, getCallerPackage());
        try {
            return provider.bulkInsert(uri, values);
        } finally {
            swapCallingPackage(provider, oldPackage);
        }
    }

    /**
     * call is not forwarded to registered providers; the base class handles it, because it carries
     * no URI from which an authority could be chosen.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return super.call(method, arg, extras);
    }

    @Override
    public Uri canonicalize(Uri uri) {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null) {
            return null;
        }
        String oldPackage = swapCallingPackage(provider, getCallerPackage());
        try {
            return provider.canonicalize(uri);
        } finally {
            swapCallingPackage(provider, oldPackage);
        }
    }

    /**
     * Returns 0 rows deleted when no provider is registered under the URI's authority.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null) {
            return 0;
        }
        String oldPackage = swapCallingPackage(provider, getCallerPackage());
        try {
            return provider.delete(uri, selection, selectionArgs);
        } finally {
            swapCallingPackage(provider, oldPackage);
        }

    }

    /**
     * dump reports only this host provider, not the registered ones.
     */
    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(fd, writer, args);
    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null) {
            return null;
        }
        String oldPackage = swapCallingPackage(provider, getCallerPackage());
        try {
            return provider.getStreamTypes(uri, mimeTypeFilter);
        } finally {
            swapCallingPackage(provider, oldPackage);
        }
    }

    @Override
    public String getType(Uri uri) {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null) {
            return null;
        }
        String oldPackage = swapCallingPackage(provider, getCallerPackage());
        try {
            return provider.getType(uri);
        } finally {
            swapCallingPackage(provider, oldPackage);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null) {
            return null;
        }
        String oldPackage = swapCallingPackage(provider, getCallerPackage());
        try {
            return provider.insert(uri, values);
        } finally {
            swapCallingPackage(provider, oldPackage);
        }
    }

    /**
     * The host handles the change first, then each registered provider in turn. A failure in one
     * is logged and does not stop the rest.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (ContentProvider provider : getAllProviders(getContext())) {
            try {
                provider.onConfigurationChanged(newConfig);
            } catch (Exception e) {
                Log.d(TAG, "", e);
            }
        }
    }

    /**
     * Instantiates every provider registered so far, so their onCreate runs at host startup. Later
     * registrations are created lazily on first request.
     */
    @Override
    public boolean onCreate() {
        getAllProviders(getContext());
        return true;
    }

    /**
     * Same fan-out as configuration changes: base class first, then each provider, with failures
     * logged and skipped.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (ContentProvider provider : getAllProviders(getContext())) {
            try {
                provider.onLowMemory();
            } catch (Exception e) {
                Log.d(TAG, "", e);
            }
        }
    }

    /**
     * The trim level is passed unchanged to every registered provider.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        for (ContentProvider provider : getAllProviders(getContext())) {
            try {
                provider.onTrimMemory(level);
            } catch (Exception e) {
                Log.d(TAG, "", e);
            }
        }
    }

    /**
     * File-opening methods return null rather than throwing when the authority is not registered.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null) {
            return null;
        }
        String oldPackage = swapCallingPackage(provider, getCallerPackage());
        try {
            return provider.openAssetFile(uri, mode);
        } finally {
            swapCallingPackage(provider, oldPackage);
        }
    }

    /**
     * The overload with a CancellationSignal forwards to the matching overload on the target, so
     * the target's own handling of the signal applies.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null) {
            return null;
        }
        String oldPackage = swapCallingPackage(provider, getCallerPackage());
        try {
            return provider.openAssetFile(uri, mode, signal);
        } finally {
            swapCallingPackage(provider, oldPackage);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null) {
            return null;
        }
        String oldPackage = swapCallingPackage(provider, getCallerPackage());
        try {
            return provider.openFile(uri, mode);
        } finally {
            swapCallingPackage(provider, oldPackage);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null) {
            return null;
        }
        String oldPackage = swapCallingPackage(provider, getCallerPackage());
        try {
            return provider.openFile(uri, mode, signal);
        } finally {
            swapCallingPackage(provider, oldPackage);
        }
    }

    /**
     * Unlike the other forwarding methods, this one throws FileNotFoundException when no provider
     * is registered, since a pipe cannot be handed back as null.
     */
    @Override
    public <T> ParcelFileDescriptor openPipeHelper(Uri uri, String mimeType, Bundle opts, T args, PipeDataWriter<T> func) throws FileNotFoundException {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null) {
            throw new FileNotFoundException("provider not register yet!");
        }
        String oldPackage = swapCallingPackage(provider, getCallerPackage());
        try {
            return provider.openPipeHelper(uri, mimeType, opts, args, func);
        } finally {
            swapCallingPackage(provider, oldPackage);
        }
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null) {
            return null;
        }
        String oldPackage = swapCallingPackage(provider, getCallerPackage());
        try {
            return provider.openTypedAssetFile(uri, mimeTypeFilter, opts);
        } finally {
            swapCallingPackage(provider, oldPackage);
        }
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal signal) throws FileNotFoundException {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null) {
            return null;
        }
        String oldPackage = swapCallingPackage(provider, getCallerPackage());
        try {
            return provider.openTypedAssetFile(uri, mimeTypeFilter, opts, signal);
        } finally {
            swapCallingPackage(provider, oldPackage);
        }
    }

    /**
     * Each query overload forwards to the same overload on the target, leaving the target's own
     * dispatch between overloads unchanged.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null) {
            return null;
        }
        String oldPackage = swapCallingPackage(provider, getCallerPackage());
        try {
            return provider.query(uri, projection, queryArgs, cancellationSignal);
        } finally {
            swapCallingPackage(provider, oldPackage);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null) {
            return null;
        }
        String oldPackage = swapCallingPackage(provider, getCallerPackage());
        try {
            return provider.query(uri, projection, selection, selectionArgs, sortOrder);
        } finally {
            swapCallingPackage(provider, oldPackage);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null) {
            return null;
        }
        String oldPackage = swapCallingPackage(provider, getCallerPackage());
        try {
            return provider.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
        } finally {
            swapCallingPackage(provider, oldPackage);
        }
    }

    /**
     * Reports false, meaning no refresh was attempted, when the authority has no registered
     * provider.
     */
    @Override
    public boolean refresh(Uri url, Bundle args, CancellationSignal cancellationSignal) {
        ContentProvider provider = getProvider(getContext(), url.getAuthority());
        if (provider == null) {
            return false;
        }
        String oldPackage = swapCallingPackage(provider, getCallerPackage());
        try {
            return provider.refresh(url, args, cancellationSignal);
        } finally {
            swapCallingPackage(provider, oldPackage);
        }
    }

    /**
     * Shuts down this host first, then every registered provider. getAllProviders creates any that
     * were not yet instantiated before shutting them down.
     */
    @Override
    public void shutdown() {
        super.shutdown();
        for (ContentProvider provider : getAllProviders(getContext())) {
            try {
                provider.shutdown();
            } catch (Exception e) {
                Log.d(TAG, "", e);
            }
        }
    }

    /**
     * Returns null when the authority is unregistered, the same result a provider gives for a URI
     * it cannot uncanonicalize.
     */
    @Override
    public Uri uncanonicalize(Uri uri) {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null) {
            return null;
        }
        String oldPackage = swapCallingPackage(provider, getCallerPackage());
        try {
            return provider.uncanonicalize(uri);
        } finally {
            swapCallingPackage(provider, oldPackage);
        }
    }

    /**
     * Returns 0 rows updated when no provider is registered for the URI's authority.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null) {
            return 0;
        }
        String oldPackage = swapCallingPackage(provider, getCallerPackage());
        try {
            return provider.update(uri, values, selection, selectionArgs);
        } finally {
            swapCallingPackage(provider, oldPackage);
        }
    }

}
