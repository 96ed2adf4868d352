/*
 * Writes a string as UTF-8 bytes to a document opened through a ContentResolver, and closes the
 * stream afterwards.
 */
package com.dralenia.android.routerutility.util;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Writes data as UTF-8 to the document at uri.
     */
    public static void write(ContentResolver resolver, Uri uri, String data)
            throws FileNotFoundException, IOException {
        OutputStream os = resolver.openOutputStream(uri);
        // A null stream from the resolver becomes FileNotFoundException, so callers deal with a
        // single kind of failure.
        if (os == null) {
            throw new FileNotFoundException("Cannot open " + uri);
        }
        try (OutputStream out = os) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
