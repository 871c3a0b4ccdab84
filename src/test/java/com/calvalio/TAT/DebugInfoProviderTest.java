/*
 * Checks that DebugInfoProvider, set up under Robolectric with its authority, serves the file at
 * getDebugInfoPath for a URI with any path. A missing file throws FileNotFoundException, and once
 * the file is written the descriptor reads back the same text.
 */
package com.calvalio.TAT;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DebugInfoProviderTest {

    @Test
    public void servesTheDebugFileFromTheCacheFolderForAnyUri() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DebugInfoProvider provider = Robolectric.setupContentProvider(DebugInfoProvider.class, "com.calvalio.TAT.debuginfo");
        Uri uri = Uri.parse("content://com.calvalio.TAT.debuginfo/anything");
        File file = new File(DebugInfoProvider.getDebugInfoPath(context));
        // Deleting first makes the missing-file case hold even when an earlier run left the file
        // behind.
        file.delete();
        try {
            provider.openFile(uri, "r");
            // This line is reached only if openFile returned. An AssertionError is not caught by
            // the FileNotFoundException clause, so it fails the test.
            throw new AssertionError("a missing file must not open");
        } catch (FileNotFoundException expected) {
            // nothing written yet
        }

        try (FileWriter w = new FileWriter(file)) {
            w.write("core 3475");
        }
        try (ParcelFileDescriptor fd = provider.openFile(uri, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertEquals("core 3475", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
