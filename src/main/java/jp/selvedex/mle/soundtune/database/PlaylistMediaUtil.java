/*
 * Checks whether any of the given media ids is referenced from playlist_medias, in any playlist.
 */
package jp.selvedex.mle.soundtune.database;

import java.util.List;
import java.util.Locale;

import jp.selvedex.mle.soundtune.playlist.sqlite.SoundTuneDbHelper;

public final class PlaylistMediaUtil
{
    private static final String LOG_TAG = "SoundTune[" + PlaylistMediaUtil.class.getSimpleName() + "]";

    public static boolean isInAnyPlaylist(List<Long> mediaIds, SoundTuneDbHelper dbHelper)
    {
        boolean result = false;
        // A null list returns false without touching the database.
        if (mediaIds != null) {
            String sql = "SELECT COUNT(*) FROM playlist_medias WHERE media_id IN (%s);";
            sql = String.format(Locale.ENGLISH, sql, jp.selvedex.mle.soundtune.playlist.sqlite.DbQueries.join(mediaIds));
            long count = jp.selvedex.mle.soundtune.playlist.sqlite.DbQueries.queryLong(dbHelper.getReadableDatabase(), sql, null);

            // Any matching row is enough, so a count of 1 already gives true.
            result = count > 0;
        }
        return result;
    }

}
