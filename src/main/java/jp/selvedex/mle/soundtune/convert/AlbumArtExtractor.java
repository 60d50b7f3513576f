package jp.selvedex.mle.soundtune.convert;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Utility class for extracting and optionally converting album artwork
 * from a media file using {@link MediaMetadataRetriever}.
 *
 * <p>The artwork is extracted as raw bytes, decoded into a downscaled
 * {@link Bitmap}, and then re-encoded into the target format
 * based on the specified compression settings.
 *
 * <p>All methods are static.
 */
public final class AlbumArtExtractor {
    public static final String TAG_LOG = "SoundTune["+ AlbumArtExtractor.class.getSimpleName()+"]";

    /**
     * Extracts album artwork from the given file path and converts it to the
     * desired image format and quality.
     *
     * <p>This method decodes embedded album art, performs sampling to limit memory
     * usage, compresses it using the specified format/quality, and returns the
     * resulting image as a byte array.
     *
     * @param path        Absolute path of the media file.
     * @param format      Output image format.
     * @param quality     Compression quality (0–100). Ignored for PNG.
     * @return the compressed album art as a byte array, or {@code null}
     *         if no album art is available or decoding fails.
     */
    public static byte[] extractAlbumArt(String path,
                                         Bitmap.CompressFormat format,
                                         int quality) {
        // Returned value. The initial value must be null
        byte[] result = null;

        // do/while(false) lets break skip to the single return while result stays null.
        do {
            if (path == null || path.isEmpty()) {
                break;
            }

            Bitmap bitmap = null;
            // Created before the existence check, so release in finally runs only when the file
            // exists.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            File file = new File(path);
            if (file.exists()) {
                try {
                    retriever.setDataSource(path);     // This line throws exceptions
                    byte[] img = retriever.getEmbeddedPicture();
                    // An empty array is treated the same as no embedded picture.
                    if ((img != null) && (img.length > 0)) {
                        // Downsample to about 170 x 170
                        bitmap = decodeSampledBitmap(img, 170, 170);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }catch (RuntimeException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    // On memory exhaustion bitmap stays null and the method returns null.
                    e.printStackTrace();
                    System.gc();
                } finally {
                    try {
                        // release() declares IOException on newer API levels, which is why it is
                        // caught here.
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (bitmap != null) {
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                // quality is ignored by PNG; compress output goes to memory, so no stream closing
                // is needed.
                bitmap.compress(format, quality, outStream);
                result = outStream.toByteArray();
                // Recycled only after toByteArray, since the bytes no longer depend on the bitmap.
                bitmap.recycle();   // Release Bitmap immediately
            }
        } while (false);

        return result;
    }

    /**
     * Decodes byte-array image data into a scaled {@link Bitmap}.
     *
     * <p>This method performs memory-efficient sampling based on the requested
     * output size, reducing memory allocations while preserving enough detail
     * for album art thumbnails.
     *
     * @param buff   Byte array containing image data.
     * @param width  Target width for downscaling (considered only if dimensions exceed).
     * @param height Target height for downscaling (considered only if dimensions exceed).
     * @return a decoded and downsampled {@link Bitmap}, or {@code null} on failure.
     */
    private static Bitmap decodeSampledBitmap(byte[] buff,
                                              int width,
                                              int height) {
        Bitmap bitmap = null;
        if (buff == null) {
            return bitmap;
        }

        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are
            // allocated and null is returned.
            BitmapFactory.decodeByteArray(buff, 0, buff.length, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateSampleSize(options, width, height);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // Returns null if the bytes cannot be decoded as an image.
            bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length, options);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }
        return bitmap;
    }

    /**
     * Calculates an appropriate sampling size for decoding a large bitmap
     * to avoid out-of-memory errors and excessive memory allocation.
     *
     * The returned value is a power of 2 suitable for
     * {@link BitmapFactory.Options#inSampleSize}.
     *
     * @param options  Options object whose outWidth/outHeight have been populated.
     * @param reqWidth  Requested width of the decoded bitmap.
     * @param reqHeight Requested height of the decoded bitmap.
     * @return the calculated inSampleSize, always a power of 2.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        if (options != null) {
            final int width = options.outWidth;
            final int height = options.outHeight;
            // Images within both limits decode at full size with sample size 1.
            if (width > reqWidth || height > reqHeight) {
                int widthRatio = 0;
                int heightRatio = 0;
                // Only the longer side's ratio is computed; the other stays 0 and loses the max
                // below.
                if (height > width) {
                    heightRatio = Math.round((float) height / (float)reqHeight);
                } else {
                    widthRatio = Math.round((float) width / (float)reqWidth);
                }
                sampleSize = 1;
                final int sampleSizeThreshold = (heightRatio > widthRatio) ? heightRatio : widthRatio;
                // Rounds the ratio up to a power of two. Example: 1000x600 against 170 gives ratio
                // round(5.88)=6, so sample size 8, decoding about 125x75.
                while (sampleSizeThreshold > sampleSize) {
                    sampleSize *= 2;
                }
            }
        }
        return sampleSize;
    }
}
