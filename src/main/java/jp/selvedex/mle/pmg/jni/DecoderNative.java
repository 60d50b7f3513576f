/*
 * Keeps one DecoderMain per player ID in a map and routes load, unload, read, seek and position
 * calls to it. A call for an ID that has no decoder does nothing; where it returns an int, the
 * result is 0.
 */
package jp.selvedex.mle.pmg.jni;

import java.nio.ByteBuffer;
import java.util.HashMap;

import jp.selvedex.mle.pmg.player.decoder.DecoderMain;
import jp.selvedex.mle.soundtune.sys.Logger2;

public class DecoderNative {
    /**
     * Keyed by player ID; an entry exists only after a successful load and is removed by unload.
     */
    private HashMap<Integer, DecoderMain> decoderMains;

    public DecoderNative() {
        this.decoderMains = new HashMap<Integer, DecoderMain>();
    }

    public Boolean load(int playerId, String filePath, boolean isDecodeWait) {
        Logger2.d("DecoderNative", "load(" + playerId + ", " + filePath + ")");

        DecoderMain decoderMain = this.decoderMains.get(Integer.valueOf(playerId));
        // The same ID with the same path (two nulls count as equal) keeps the running decoder, so
        // a repeated load does not restart decoding.
        if (decoderMain != null && (filePath == null ? decoderMain.getFilePath() == null : filePath.equals(decoderMain.getFilePath()))) {
            // 指定ファイルのデコーダが起動中なら何もしない.
            return true;
        }

        // 指定ファイルのデコーダを準備.
        decoderMain = new DecoderMain(Boolean.valueOf(isDecodeWait));
        // The old decoder is released only after the new one initializes, so a failed load returns
        // false and leaves the previous file loaded for that ID.
        if (decoderMain.initialize(filePath)) {
            // 古いデコーダを解放.
            unload(playerId);

            // 新規デコーダをマップに登録.
            this.decoderMains.put(Integer.valueOf(playerId), decoderMain);
            return true;
        }

        return false;
    }

    public void unload(int playerId) {
        Logger2.d("DecoderNative", "unload(" + playerId + ")");

        // 指定IDのデコーダが存在する場合は解放.
        DecoderMain decoderMain = this.decoderMains.get(Integer.valueOf(playerId));
        if (decoderMain != null) {
            decoderMain.finalize();
            this.decoderMains.remove(Integer.valueOf(playerId));
        }
    }

    public int read(int playerId, ByteBuffer byteBuffer, int length) {
        DecoderMain decoderMain = this.decoderMains.get(Integer.valueOf(playerId));
        if (decoderMain != null) {
            return decoderMain.getDecodeData(byteBuffer, length, true, false);
        }
        else {
            return 0;
        }
    }

    public int setPosition(int playerId, int position) {
        Logger2.d("DecoderNative", "setPosition(" + playerId + ", " + position + ")");

        DecoderMain decoderMain = this.decoderMains.get(Integer.valueOf(playerId));
        // A seek to the position the decoder already reports is skipped and returns 0, the same
        // value an unknown ID gives.
        if (decoderMain != null && decoderMain.getCurrentPosition() != position) {
            Logger2.d("DecoderNative", "setPosition() called");
            // シーク実行.
            return decoderMain.setSeekPosition(position, false);
        }
        else {
            return 0;
        }
    }

    public int getPosition(int playerId) {
        Logger2.d("DecoderNative", "getPosition(" + playerId + ")");

        DecoderMain decoderMain = this.decoderMains.get(Integer.valueOf(playerId));
        if (decoderMain != null) {
            return decoderMain.getCurrentPosition();
        }
        else {
            return 0;
        }
    }
}
