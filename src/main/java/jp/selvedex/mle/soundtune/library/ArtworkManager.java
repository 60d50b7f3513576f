/*
 * Loads album artwork through MusicLibrary and shrinks it to fit a requested size. It also sums
 * track durations and turns a number of seconds into an hours-and-minutes text. Sizes live in
 * static fields that callers set before use, and every method is static.
 */
package jp.selvedex.mle.soundtune.library;

import android.graphics.Bitmap;

import java.util.ArrayList;

import jp.selvedex.mle.soundtune.image.BitmapScaler;
import jp.selvedex.mle.soundtune.model.media.Track;

public class ArtworkManager {
    private static String tag = "SoundTune[" + ArtworkManager.class.getSimpleName() + "]";

    private static int thumbSize = -1;
    /**
     * Holds -1 until setArtSize is called, so getArtSize returns -1 before then.
     */
    private static int artSize = -1;

    private static final ArtworkManager instance = new ArtworkManager();

    @SuppressWarnings("unused")
    ArtworkManager() {
        super();
    }

    public static void setThumbSize(int size) {
        thumbSize = size;
    }
    public static void setArtSize(int size) {
        artSize = size;
    }
    public static int getArtSize() {
        return artSize;
    }

    /**
     * Returns null when albumId is -1 or when MusicLibrary has no art for the album; otherwise
     * returns the art scaled so its longer side is at most size.
     */
    public static Bitmap loadArtwork(long albumId, int size) {
        Bitmap result = null;
        if (albumId != -1) {
            result = MusicLibrary.getInstance().getAlbumArt(albumId);
            if (result != null) {
                result = scaleBitmap(result, size);
            }
        }
        return result;
    }

    /**
     * Returns -1 for a null list, which keeps it distinct from an empty list, whose total is 0.
     */
    public static long totalDuration(ArrayList<Track> trackList) {
        if (trackList == null) {
            return -1L;
        }
        long result = 0L;
        for (Track track : trackList) {
            result += track.getDuration();
        }
        return result;
    }

    /**
     * Adding 0.5 before truncating rounds non-negative input to the nearest second. For example,
     * 3725.4 becomes 3725, which is 62 whole minutes, giving 1 hour and 2 minutes, so the result
     * is "1Hour, 2Minutes".
     */
    public static String formatDuration(double seconds) {
        int minutes = ((int)((seconds + 0.5)) / 60) % 0x3c;
        int hours = ((int)((seconds + 0.5)) / 60) / 0x3c;
        return hours > 0 ? "" + hours + "Hour" + (1 < hours ? "s" : "") + ", " +
                minutes + "Minute" + (1 < minutes ? "s" : "") :
                "" + minutes + "Minute" + (1 < minutes ? "s" : "");

    }

    /**
     * Only shrinks, never enlarges, and keeps the aspect ratio by using the same factor on both
     * axes. A 1000x500 image with size 250 gets factor 0.25, giving 250x125.
     */
    private static Bitmap scaleBitmap(Bitmap result, int size) {
        if (result != null) {
            int max = result.getWidth() > result.getHeight() ? result.getWidth() : result.getHeight();
            if (max > size) {
                float factor = (float) size / max;
                Bitmap scaled = BitmapScaler.scaleBitmap(result, factor, factor);
                // The source is recycled once the scaled result exists, so the caller ends up with
                // only the scaled bitmap.
                if (!result.isRecycled()) {
                    result.recycle();
                }
                result = scaled;
            }
        }
        return result;
    }
}
