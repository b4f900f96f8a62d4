/*
 * Implements every ContentProvider entry point over one in-memory row list, so tests can tell
 * which instance a call reached and what it did. attachInfo records the authority and indexes the
 * instance in a static map, which is how tests reach it afterwards. query, insert, update and
 * delete all work on the shared rows list, and several callbacks append to calls. Setting failing
 * makes the four lifecycle callbacks throw, but only after they have recorded themselves.
 */
package com.qualarix.xscript.utils.proxy;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// A client's provider for the example and the tests: keeps rows in memory and notes the calls it gets.
public class MemoryProvider extends ContentProvider {

    /**
     * Keyed by authority: a later attach under the same authority replaces the earlier entry, and
     * nothing here ever removes one.
     */
    static final Map<String, MemoryProvider> instances = new HashMap<>();

    final List<ContentValues> rows = new ArrayList<>();
    final List<String> calls = new ArrayList<>();
    String authority;
    boolean failing;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Both are set before super.attachInfo, which goes on to call onCreate, so the authority
        // and the map entry already exist when onCreate runs.
        authority = info.authority;
        instances.put(authority, this);
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        calls.add("onCreate");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        calls.add("query " + selection);
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name"});
        for (int i = 0; i < rows.size(); i++) {
            // The _id is the 1-based list position, not a stored id, so it matches what insert
            // returned: the second row inserted is queried with _id 2.
            cursor.addRow(new Object[]{i + 1, rows.get(i).getAsString("name")});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + authority + "." + uri.getLastPathSegment();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores the caller's own ContentValues object, so a later update's putAll changes that
        // same object.
        rows.add(values);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Selection is ignored: every row is removed, and the count taken before clearing is
        // returned.
        int count = rows.size();
        rows.clear();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        for (ContentValues row : rows) {
            // Merges the values into every stored row and ignores selection; keys absent from
            // values keep their old entries.
            row.putAll(values);
        }
        return rows.size();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // One file per authority in the cache directory, rewritten on every open. Its content is
        // the authority followed by the uri path, e.g. files.a/notes.
        File file = new File(getContext().getCacheDir(), authority);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(authority + uri.getPath());
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        // Always opened read-only, whatever mode was asked for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        // The same single type for every uri and filter.
        return new String[]{"text/plain"};
    }

    @Override
    public <T> ParcelFileDescriptor openPipeHelper(Uri uri, String mimeType, Bundle opts, T args, PipeDataWriter<T> func) throws FileNotFoundException {
        // Records the mime type, then hands the whole call to the base class unchanged.
        calls.add("openPipeHelper " + mimeType);
        return super.openPipeHelper(uri, mimeType, opts, args, func);
    }

    @Override
    public Uri canonicalize(Uri uri) {
        // uncanonicalize below clears the whole query string, so a uri that already had query
        // parameters does not come back unchanged.
        return uri.buildUpon().appendQueryParameter("canonical", authority).build();
    }

    @Override
    public Uri uncanonicalize(Uri uri) {
        return uri.buildUpon().clearQuery().build();
    }

    @Override
    public boolean refresh(Uri uri, Bundle args, CancellationSignal cancellationSignal) {
        calls.add("refresh");
        return true;
    }

    /**
     * Records the event before throwing, so a test still sees the call when failing is set.
     */
    private void lifecycle(String event) {
        calls.add(event);
        if (failing) {
            throw new IllegalStateException(event);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        lifecycle("onConfigurationChanged");
    }

    @Override
    public void onLowMemory() {
        lifecycle("onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        lifecycle("onTrimMemory " + level);
    }

    @Override
    public void shutdown() {
        lifecycle("shutdown");
    }
}
