/*
 * Registers MemoryProvider behind the proxy's authority, inserts two rows and reads them back
 * through the ContentResolver, printing each result along with the MIME type. The last step asks
 * the proxy object directly for the type of an authority that has no registered provider and
 * prints its answer.
 */
package com.qualarix.xscript.utils.proxy;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// The README's start: a client app registers its provider under the manifest's authority and uses it through
// the ContentResolver. Run with: mvn -B test -Dtest=XProxyProviderExample
@RunWith(RobolectricTestRunner.class)
public class XProxyProviderExample {

    @Test
    public void run() {
        // Sends Robolectric's captured log output, including the proxy's and ErrorLogger's
        // messages, to standard output beside the printed results.
        ShadowLog.stream = System.out;
        XProxyProvider.registerProvider(MemoryProvider.class, "com.qualarix.xscript.proxy", true);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri notes = Uri.parse("content://com.qualarix.xscript.proxy/notes");
        for (String name : new String[]{"first note", "second note"}) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            // The returned row uris end in /1 and then /2, from MemoryProvider's list-size ids.
            System.out.println("insert " + name + " -> " + resolver.insert(notes, values));
        }
        try (Cursor cursor = resolver.query(notes, null, null, null, null)) {
            while (cursor.moveToNext()) {
                System.out.println("query -> " + cursor.getLong(0) + ": " + cursor.getString(1));
            }
        }
        System.out.println("getType -> " + resolver.getType(notes));
        Uri unknown = Uri.parse("content://com.qualarix.xscript.unknown/notes");
        try (ContentProviderClient client = resolver.acquireContentProviderClient("com.qualarix.xscript.proxy")) {
            // getLocalContentProvider returns the proxy object itself, so the unknown authority
            // reaches the proxy's getType instead of going through the resolver's lookup by
            // authority.
            System.out.println("getType " + unknown + " -> " + client.getLocalContentProvider().getType(unknown));
        }
    }
}
