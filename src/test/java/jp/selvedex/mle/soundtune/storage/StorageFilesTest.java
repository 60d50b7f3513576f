/*
 * Under Robolectric, writes a one-line JSON file to ASP/STAuPrefs.json in the app's external files
 * folder and checks that StorageFiles.getReader2 returns a reader whose first line is that text.
 */
package jp.selvedex.mle.soundtune.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.Reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The development settings file is read from the folder that it is copied to. */
@RunWith(RobolectricTestRunner.class)
public class StorageFilesTest {

    @Test
    public void theReaderFindsTheFileInTheAppsOwnFolder() throws Exception {
        // Marked mounted first so external storage counts as available to the setup and to
        // getReader2.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getExternalFilesDir(null), "ASP");
        // FileWriter creates no folders, so ASP is made first; a false result, as when the folder
        // already exists, is not acted on.
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "STAuPrefs.json"))) {
            writer.write("{\"format_version\":\"3.0\"}");
        }

        Reader reader = StorageFiles.getReader2(app);
        assertNotNull(reader);
        try (BufferedReader lines = new BufferedReader(reader)) {
            assertEquals("{\"format_version\":\"3.0\"}", lines.readLine());
        }
    }
}
