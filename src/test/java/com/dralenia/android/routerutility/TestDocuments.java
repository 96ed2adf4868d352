/*
 * Registers an output supplier and an input supplier for one content Uri with Robolectric's shadow
 * ContentResolver. Both are backed by the same file in the cache directory, so code under test
 * writes and reads the document through the resolver.
 */
package com.dralenia.android.routerutility;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;

/** Documents as the system file picker hands them over: content:// Uris, here served by a file. */
public final class TestDocuments {
    private TestDocuments() {
    }

    public static Uri document(Context context, String name) {
        File file = new File(context.getCacheDir(), name);
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + name);
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        // Each call opens the file anew, so a read that follows a write sees the written bytes.
        resolver.registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                // Suppliers can't throw checked exceptions, hence the unchecked wrapper.
                throw new UncheckedIOException(e);
            }
        });
        resolver.registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }
}
