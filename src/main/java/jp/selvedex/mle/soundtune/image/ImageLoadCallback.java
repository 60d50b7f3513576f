/*
 * Receives the result of an artwork load; ImageLoader passes the request's list position as id.
 */
package jp.selvedex.mle.soundtune.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImageLoadCallback {

    void onImageLoaded(boolean isAlbumArtExists, Bitmap bitmap, long id, ImageView targetImageView);
}
