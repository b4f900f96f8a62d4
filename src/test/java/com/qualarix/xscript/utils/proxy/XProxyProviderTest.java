/*
 * Exercises XProxyProvider, taken as the in-process provider behind the proxy authority, by
 * registering MemoryProvider classes under invented authorities and checking that each call lands
 * on the instance for its uri's authority. Tests find registered instances through
 * MemoryProvider's static map and inspect their rows and call logs; logged output captured by
 * Robolectric is read back through ShadowLog. Each test uses its own authorities, because the map
 * is static and instances are kept once created.
 */
package com.qualarix.xscript.utils.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.qualarix.xscript.ErrorLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class XProxyProviderTest {

    /**
     * The authority the proxy itself answers to; setUp acquires its client to get hold of the
     * proxy object.
     */
    private static final String PROXY_AUTHORITY = "com.qualarix.xscript.proxy";

    private ContentResolver resolver;
    private XProxyProvider proxy;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (ContentProviderClient client = resolver.acquireContentProviderClient(PROXY_AUTHORITY)) {
            // The local provider is the proxy object itself, so tests call its methods directly
            // instead of going through the resolver's routing.
            proxy = (XProxyProvider) client.getLocalContentProvider();
        }
    }

    // Takes a while to start, so that calls arriving together all find it not yet created.
    public static class SlowProvider extends MemoryProvider {
        /**
         * Counts onCreate calls across all instances. It is static and never reset, so the
         * assertion in callsArrivingTogetherShareOneProvider holds only while that is the only
         * test registering SlowProvider.
         */
        static final AtomicInteger created = new AtomicInteger();

        @Override
        public boolean onCreate() {
            created.incrementAndGet();
            try {
                // The 200 ms pause keeps the first caller inside creation while the other threads
                // arrive.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            return super.onCreate();
        }
    }

    private static Uri register(String authority) {
        // Registers with true as the third argument, the same form the example uses.
        XProxyProvider.registerProvider(MemoryProvider.class, authority, true);
        return Uri.parse("content://" + authority + "/notes");
    }

    private static ContentValues row(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        return values;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void failedCallingPackageSwapIsLoggedAndTheCallStillGoesThrough() {
        Uri uri = register(PROXY_AUTHORITY);
        assertEquals("vnd.android.cursor.dir/vnd." + PROXY_AUTHORITY + ".notes", resolver.getType(uri));
        assertTrue(ShadowLog.getLogsForTag(ErrorLogger.TAG).stream()
                .anyMatch(log -> log.throwable instanceof NoSuchMethodException));
    }

    @Test
    public void registeredProviderIsCreatedOnFirstUseAndKeptAndStartedByOnCreate() {
        register("start.kept");
        proxy.insert(Uri.parse("content://start.kept/notes"), row("one"));
        MemoryProvider first = MemoryProvider.instances.get("start.kept");
        assertEquals("start.kept", first.authority);
        // The gc between the two inserts checks that the instance is held strongly: the second
        // insert must reach the same object and find both rows.
        System.gc();
        proxy.insert(Uri.parse("content://start.kept/notes"), row("two"));
        assertSame(first, MemoryProvider.instances.get("start.kept"));
        assertEquals(2, first.rows.size());

        register("start.later");
        // start.later gets no call before this, so the recorded onCreate shows that the proxy's
        // onCreate creates registered providers that do not exist yet.
        proxy.onCreate();
        assertTrue(MemoryProvider.instances.get("start.later").calls.contains("onCreate"));
    }

    @Test
    public void callsArrivingTogetherShareOneProvider() throws Exception {
        XProxyProvider.registerProvider(SlowProvider.class, "start.together", true);
        Uri uri = Uri.parse("content://start.together/notes");
        // Four threads call getType at once while SlowProvider sleeps in onCreate. created staying
        // at 1 means the later callers waited for the first instance instead of building their
        // own.
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(() -> proxy.getType(uri));
            threads[i].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(1, SlowProvider.created.get());
    }

    @Test
    public void dataCallsReachTheProviderOfTheirAuthority() {
        Uri a = register("data.a");
        Uri b = register("data.b");
        // The first row in a fresh provider gets id 1 from the list-size numbering.
        assertEquals(ContentUris.withAppendedId(a, 1), proxy.insert(a, row("one")));
        // bulkInsert returns the number of rows, and provider A now holds three rows in all.
        assertEquals(2, proxy.bulkInsert(a, new ContentValues[]{row("two"), row("three")}));
        assertEquals(1, proxy.bulkInsert(b, new ContentValues[]{row("other")}));
        MemoryProvider providerA = MemoryProvider.instances.get("data.a");
        MemoryProvider providerB = MemoryProvider.instances.get("data.b");
        assertNotSame(providerA, providerB);
        assertEquals(1, providerB.rows.size());

        Bundle queryArgs = new Bundle();
        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "bundle");
        // Covers the plain, cancellation-signal and Bundle query overloads; all three must reach
        // provider A and see its three rows, and the Bundle's SQL selection must arrive as the
        // selection string bundle.
        Cursor[] cursors = {proxy.query(a, null, "five", null, null), proxy.query(a, null, "six", null, null, null),
                proxy.query(a, null, queryArgs, null)};
        for (Cursor cursor : cursors) {
            assertEquals(3, cursor.getCount());
        }
        assertTrue(providerA.calls.containsAll(Arrays.asList("query five", "query six", "query bundle")));

        assertEquals("vnd.android.cursor.dir/vnd.data.b.notes", proxy.getType(b));
        assertEquals(3, proxy.update(a, row("same"), null, null));
        // Index 2 is the third row, first inserted as three, now renamed by update.
        assertEquals("same", providerA.rows.get(2).getAsString("name"));
        assertEquals(3, proxy.delete(a, null, null));
        assertTrue(providerA.rows.isEmpty());
        // delete on A leaves B's row untouched.
        assertEquals("other", providerB.rows.get(0).getAsString("name"));
    }

    @Test
    public void applyBatchSendsEachOperationToItsOwnAuthority() throws Exception {
        Uri a = register("batch.a");
        Uri b = register("batch.b");
        Uri none = Uri.parse("content://batch.none/notes");
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Inserts in order a, none, b. The middle one names an authority with no registered
        // provider.
        for (Uri uri : new Uri[]{a, none, b}) {
            operations.add(ContentProviderOperation.newInsert(uri).withValues(row(uri.getAuthority())).build());
        }
        ContentProviderResult[] results = proxy.applyBatch(operations);
        assertEquals(ContentUris.withAppendedId(a, 1), results[0].uri);
        // The operation for the unregistered authority gets back a result holding just its own
        // uri, and the batch carries on to b.
        assertEquals(none, results[1].uri);
        assertEquals(ContentUris.withAppendedId(b, 1), results[2].uri);
        assertEquals("batch.b", MemoryProvider.instances.get("batch.b").rows.get(0).getAsString("name"));

        ArrayList<ContentProviderOperation> linked = new ArrayList<>();
        linked.add(ContentProviderOperation.newInsert(a).withValues(row("parent")).build());
        // The back reference puts the id from result 0 into column parent. batch.a already holds
        // one row from the first batch, so this insert is its second and parent is 2.
        linked.add(ContentProviderOperation.newInsert(b).withValues(row("child")).withValueBackReference("parent", 0).build());
        proxy.applyBatch(linked);
        assertEquals(Long.valueOf(2), MemoryProvider.instances.get("batch.b").rows.get(1).getAsLong("parent"));

        ArrayList<ContentProviderOperation> failing = new ArrayList<>();
        // batch.a now holds two rows, so update reports 2, which differs from the expected 0, and
        // the batch throws OperationApplicationException.
        failing.add(ContentProviderOperation.newUpdate(a).withValues(row("same")).withExpectedCount(0).build());
        assertThrows(OperationApplicationException.class, () -> proxy.applyBatch(failing));
    }

    @Test
    public void filesAndStreamsComeFromTheRegisteredProvider() throws Exception {
        Uri uri = register("files.a");
        // The content MemoryProvider.openFile writes: the authority followed by the uri path.
        String expected = "files.a/notes";
        // Each openFile, openAssetFile and openTypedAssetFile overload, with and without a
        // cancellation signal, must hand back the same provider file.
        assertEquals(expected, read(new ParcelFileDescriptor.AutoCloseInputStream(proxy.openFile(uri, "r"))));
        assertEquals(expected, read(new ParcelFileDescriptor.AutoCloseInputStream(proxy.openFile(uri, "r", null))));
        assertEquals(expected, read(proxy.openAssetFile(uri, "r").createInputStream()));
        assertEquals(expected, read(proxy.openAssetFile(uri, "r", null).createInputStream()));
        assertEquals(expected, read(proxy.openTypedAssetFile(uri, "*/*", null).createInputStream()));
        assertEquals(expected, read(proxy.openTypedAssetFile(uri, "*/*", null, null).createInputStream()));
        assertArrayEquals(new String[]{"text/plain"}, proxy.getStreamTypes(uri, "*/*"));

        CountDownLatch written = new CountDownLatch(1);
        // The writer may run on another thread, so the latch confirms the bytes were written
        // before the read end is drained. The call also passes through MemoryProvider's recording
        // override.
        ParcelFileDescriptor pipe = proxy.openPipeHelper(uri, "text/plain", null, "piped", (output, u, mimeType, opts, args) -> {
            try {
                new FileOutputStream(output.getFileDescriptor()).write(args.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            written.countDown();
        });
        assertTrue(written.await(10, TimeUnit.SECONDS));
        // read closes the pipe's read end through the auto-closing stream.
        assertEquals("piped", read(new ParcelFileDescriptor.AutoCloseInputStream(pipe)));
        assertTrue(MemoryProvider.instances.get("files.a").calls.contains("openPipeHelper text/plain"));
    }

    @Test
    public void canonicalizeUncanonicalizeAndRefreshAreHandedOn() {
        Uri uri = register("canon.a");
        Uri canonical = proxy.canonicalize(uri);
        assertEquals(uri.buildUpon().appendQueryParameter("canonical", "canon.a").build(), canonical);
        assertEquals(uri, proxy.uncanonicalize(canonical));
        assertTrue(proxy.refresh(uri, null, null));
    }

    @Test
    public void lifecycleReachesEveryProviderEvenWhenOneThrows() {
        MemoryProvider[] providers = new MemoryProvider[2];
        for (int i = 0; i < providers.length; i++) {
            // getType makes each provider get created, so its instance is in the map before
            // failing is set.
            proxy.getType(register("life." + i));
            providers[i] = MemoryProvider.instances.get("life." + i);
            providers[i].failing = true;
        }
        // Every callback throws in both providers. Each provider still recording all four events
        // shows that one throw stops neither the other provider nor the later callbacks.
        proxy.onConfigurationChanged(new Configuration());
        proxy.onLowMemory();
        proxy.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        proxy.shutdown();
        for (MemoryProvider provider : providers) {
            assertTrue(provider.calls.containsAll(Arrays.asList("onConfigurationChanged", "onLowMemory",
                    "onTrimMemory " + ComponentCallbacks2.TRIM_MEMORY_BACKGROUND, "shutdown")));
        }
    }

    @Test
    public void unregisteredAuthorityIsLoggedAndAnsweredEmpty() {
        Uri none = Uri.parse("content://nothing.registered/notes");
        // An unregistered authority is answered with empty results: null type, zero deleted, false
        // refresh, and FileNotFoundException for a pipe.
        assertNull(proxy.getType(none));
        assertEquals(0, proxy.delete(none, null, null));
        assertFalse(proxy.refresh(none, null, null));
        assertThrows(FileNotFoundException.class,
                () -> proxy.openPipeHelper(none, "text/plain", null, null, (output, uri, mimeType, opts, args) -> { }));
        // The message is matched exactly, wording included, so any change to the proxy's log text
        // breaks this test.
        assertTrue(ShadowLog.getLogsForTag(XProxyProvider.TAG).stream()
                .anyMatch(log -> log.msg.equals("Provider:nothing.registered not register yet!")));
    }
}
