/*
 * Loads tuning presets bundled as assets: loadAll lists the ExtensionTuningData folder and calls
 * loadTuning for each name, keeping only records whose preset type matches the request. loadTuning
 * reads the file's bytes, unscrambles them with ByteScrambler.decode and hands the text to
 * TuningDataParser.parse3; a file that cannot be read or parsed yields null and is skipped. Read
 * and parse errors are logged through Logger2 instead of being thrown.
 */
package jp.selvedex.mle.soundtune.preset.provider;

import android.content.Context;
import android.content.res.AssetManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mle.soundtune.crypto.ByteScrambler;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.tuning.TuningData;

/**
 * Local Json fetcher
 */
public class LocalPresetStore {
    private static final String logTag = "SoundTune[" + LocalPresetStore.class.getSimpleName() + "]";

    /**
     * Returns an empty list when the folder cannot be listed or nothing matches; order follows the
     * names from AssetManager.list.
     */
    @NonNull
    public static List<TuningData> loadAll(@NonNull Context context, TuningData.PresetType type) {
        List<TuningData> loaded = new ArrayList<>();

        AssetManager manager = context.getAssets();
        String[] names = null;
        try {
            names = manager.list("ExtensionTuningData");
        } catch (IOException ex) {
            Logger2.log(logTag, ex.toString(), ex);
        }

        // load all presets of the requested type
        if (names != null) {
            for (String name : names) {
                TuningData asset = loadTuning(manager, name);
                if (asset != null) {
                    if (asset.getPresetType() == type) {
                        loaded.add(asset);
                    }
                }
            }
        }

        return loaded;
    }

    @Nullable
    private static TuningData loadTuning(AssetManager manager, String name) {
        byte[] result = null;
        InputStream input = null;
        ByteArrayOutputStream outputStream = null;
        InputStreamReader inputReader = null;
        String json = null;

        try {
            // The whole file is buffered in memory, 1024 bytes per read, until read returns -1.
            input = manager.open("ExtensionTuningData/" + name);
            inputReader = new InputStreamReader(input);
            outputStream = new ByteArrayOutputStream();
            byte[] message = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(message, 0, message.length)) != -1) {
                outputStream.write(message, 0, bytesRead);
            }

            // result stays null if opening or reading throws, and then no asset is returned.
            result = outputStream.toByteArray();
        } catch (Exception ex) {
            Logger2.log(logTag, ex.toString(), ex);
        } finally {
            // Each stream is closed separately so one failing close cannot skip the others.
            _close(input);
            _close(inputReader);
            _close(outputStream);
        }

        TuningData asset = null;
        if (result != null) {
            // the asset payload is scrambled
            result = ByteScrambler.decode(result, 963226666);
            // The bytes are decoded with the platform default charset.
            json = new String(result);
            asset = TuningDataParser.parse3(json);

        }

        return asset;
    }

    /**
     * Close failures are logged and swallowed.
     */
    private static void _close(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ex) {
                Logger2.log(logTag, "_close()", ex);
            }
        }
    }
}
