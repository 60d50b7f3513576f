/*
 * Keeps a working copy of the bundled STAuPrefs.json asset in an ASP folder on external storage
 * and opens it for reading. copyAssetToStorage writes the copy once, creating the folder if
 * needed, and never overwrites an existing file; getReader2 opens the same path, which aspDir
 * derives from the SDK level. Storage state is checked before each operation, and failures are
 * logged and end in a silent return or a null result.
 */
package jp.selvedex.mle.soundtune.storage;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;

import jp.selvedex.mle.soundtune.sys.Logger2;

public class StorageFiles {
    private static final String TAG = "SoundTune[" +
            StorageFiles.class.getSimpleName() + "]";

    /**
     * Returns a reader over ASP/STAuPrefs.json in the folder that copyAssetToStorage writes to, or
     * null if storage is unreadable, the file is missing or it cannot be opened. The caller owns
     * the reader and must close it.
     */
    @Nullable
    public static Reader getReader2(Context c) {
        if (isReadable()) {
            File dir = aspDir(c);
            File f = new File(dir,"STAuPrefs.json");
            if (f.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(f);
                    return new InputStreamReader(fis);
                } catch (IOException e) {
                    Logger2.error(TAG, "getReader() " + e.toString());
                }
            }
            else {
                Logger2.error(TAG, "file doesn't exist.");
            }
        }
        else {
            Logger2.error(TAG, "not ExternalStorageReadable.");
        }
        return null;
    }

    /* Checks if external storage is available for read and write */
    private static boolean isWritable() {
        // Only MEDIA_MOUNTED counts; a read-only mount fails here, so copyAssetToStorage does
        // nothing on such storage.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        else {
            Logger2.error(TAG, "not writable");
            return false;
        }
    }

    /* Checks if external storage is available to at least read */
    private static boolean isReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        else {
            Logger2.error(TAG, "not readable");
            return false;
        }
    }

    /**
     * Returns without error when storage is not writable or the folder cannot be created, leaving
     * no copy behind.
     */
    public static void copyAssetToStorage(Context c) {
        Logger2.debug(TAG, "copyAssetFileToStorage()");

        if (!isWritable()) {
            return;
        }

        // ASPフォルダ作成
        File dir = aspDir(c);
        boolean exists = dir.exists();
        if (!exists) {
            exists = dir.mkdirs();
        }
        if (!exists) {
            return;
        }

        File output = new File(dir, "STAuPrefs.json");
        // An existing copy is never replaced, so changes written to it survive later calls.
        if (output.exists()) {
            return;
        }

        // STAuPrefs.jsonをコピー
        AssetManager am = c.getAssets();
        String[] paths = {"STAuPrefs.json"};
        BufferedReader br = null;
        BufferedWriter bw = null;
        String line;
        for (String path : paths) {
            try {
                // The asset is opened before the output file is created, so a missing asset throws
                // first and leaves no empty file behind.
                InputStream is = am.open(path);
                InputStreamReader reader = new InputStreamReader(is);
                br = new BufferedReader(reader);
                FileOutputStream fos = new FileOutputStream(output);
                OutputStreamWriter writer = new OutputStreamWriter(fos);
                bw = new BufferedWriter(writer);
                while ((line = br.readLine()) != null) {
                    bw.write(line);
                }
            } catch (IOException e) {
                Logger2.error(TAG, e.toString());
            } finally {
                // Both are closed even if copying failed partway; either may still be null when an
                // open threw, which _close tolerates.
                _close(br);
                _close(bw);
            }
        }
    }

    /**
     * The ASP folder: on S and above it goes under the app-specific external files directory;
     * below that it goes under the shared storage root.
     */
    private static File aspDir(Context c) {
        File dir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            File extPath = c.getExternalFilesDir(null);
            dir = new File(extPath + "/ASP");
        }
        else {
            File extPath = Environment.getExternalStorageDirectory();
            dir = new File(extPath.getAbsolutePath() + "/ASP");
        }
        return dir;
    }

    /**
     * Closes quietly: null is ignored and a failure on close is only logged at debug level.
     */
    private static void _close(@Nullable Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        }
        catch (IOException e) {
            Logger2.debugThrowable(TAG, "_close()", e);
        }
    }
}
