/*
 * Holds decoded artwork bitmaps in an LRU cache keyed by string, where capacity is a byte budget
 * because each entry is weighed by its byte count. The public methods are synchronized on the
 * instance, so the background loader and other threads share one consistent cache. Reads drop an
 * entry whose bitmap was recycled and report a miss, which makes the loader fetch the image again.
 */
package jp.selvedex.mle.soundtune.image;

import android.graphics.Bitmap;

import androidx.collection.LongSparseArray;
import androidx.collection.LruCache;

/**
 * Artwork Image を Bitmap としてキャッシュを保持
 */
public final class BitmapCache {
    private static final String TAG = "c";

    private LruCache<String, Bitmap> lruCache = null;
    private LongSparseArray<Object> reservedMap = new LongSparseArray<>();

    /**
     * 最大メモリの 1/4 (上限 20MB) をデフォルトのキャッシュサイズとして返す
     */
    public static int computeDefaultSize() {
        // Example: a 256 MB heap gives 64 MB, which is capped to 20 MB; a 48 MB heap gives 12 MB,
        // which is kept.
        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        final int cacheSize = maxMemory / 4;
        final int r = cacheSize > 20 * 1024 * 1024 ? 20 * 1024 * 1024 : cacheSize;
        return r;
    }

    public BitmapCache(){
        // -1 is the sentinel that the other constructor replaces with computeDefaultSize().
        this(-1);
    }

    /**
     * Reports the sum of the sizeOf values, so the bytes in use, not the number of entries.
     */
    public synchronized int size() {return lruCache.size();}

    /**
     * コンストラクタ
     * @param maxSizeInBytes -1 ならデフォルト値で設定される
     */
    public BitmapCache(int maxSizeInBytes){
        if(maxSizeInBytes == -1){
            maxSizeInBytes = computeDefaultSize();
        }

        DebugLog.logDebug(TAG, "BitmapCacher 1: size = " + (maxSizeInBytes)/1024 +"KB");
        lruCache = new LruCache<String, Bitmap>(maxSizeInBytes){

            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Must use the same unit as the byte limit; a 200x200 ARGB_8888 bitmap weighs
                // 160,000.
                return value.getByteCount(); // in byte
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // Also called when put stores the very same bitmap again under its key; nothing is
                // done for that or for a null old value.
                if(oldValue == newValue || oldValue == null){
                    return;
                }
                if(oldValue.isRecycled() ){
                    return;
                }

                if(DebugLog.isDebugEnabled()) {
                    DebugLog.logDebug(TAG, "Artwork entryRemoved(): oldBitmap recycle -> " + key + ", bitmap = " + oldValue);
                }
            }
        };

        DebugLog.logDebug(TAG, "BitmapCacher 1: _bitmapLruCache maxsize = " + (lruCache.maxSize())/1024 +"KB");
    }


    /**
     * 指定keyでメモリ上に保持する
     */
    public synchronized void putBitmap(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {

            // Returns the bitmap stored before under this key, which is only logged here, not
            // recycled.
            Bitmap oldBitmap = lruCache.put(key, bitmap);

            if (oldBitmap != null && !oldBitmap.isRecycled()) {
                DebugLog.logDebug(TAG, "Artwork put(): recycle -> " + key + ", bitmap = " + bitmap);
            }

            // maxSizeをこえる場合、サイズに収まるように削除しようとしておきます
            lruCache.trimToSize(lruCache.maxSize());
        }

        if(DebugLog.isDebugEnabled()) {
            DebugLog.logDebug(TAG, "after put() key = " + key + ", bitmap = " + bitmap + ", size = " + lruCache.size() + " bytes, maxSize = " + lruCache.maxSize() + " bytes");
        }
    }

    /**
     * 指定keyで取得する.
     * @return null ならば取得できず
     */
    public synchronized Bitmap getBitmap(String key) {
        // A hit also moves the entry to the most recently used end.
        Bitmap bitmap =  lruCache.get(key);
        if(bitmap!= null && bitmap.isRecycled()){
            DebugLog.logError(TAG, "get() is already recycled! remove key:"+ key);
            // Removing the dead entry means the next lookup misses and the caller loads from the
            // source again.
            lruCache.remove(key);
            return null;
        }
        return bitmap;
    }


}
