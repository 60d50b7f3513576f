/*
 * Loads album artwork off the main thread and delivers it to callbacks, merging requests that
 * target the same list position. loadImage first lets shouldStartLoad skip the call or cancel the
 * task already linked to the view, then files a LoadRequest in loadersById under its position: the
 * first request for a position starts an ArtworkLoadTask, later ones only join the list. The task
 * takes the bitmap from the request's cache or from MusicLibrary, shrinks it to at most 200 px,
 * caches fresh loads, and posts a runnable to the main looper that answers every request under the
 * position and then removes the list. A cancel removes the position's list in onCancelled, so its
 * waiting requests get no answer.
 */
package jp.selvedex.mle.soundtune.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.collection.LongSparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.selvedex.mle.soundtune.task.BackgroundTask;
import jp.selvedex.mle.soundtune.library.MusicLibrary;

public final class ImageLoader {
    private static final String TAG = "b";

    // 保持用のBitmapCache
    private final BitmapCache bitmapCache = new BitmapCache();

    // 要求リクエストを保持する配列 <position, <LoadRequest>
    final LongSparseArray<ArrayList<LoadRequest>> loadersById = new LongSparseArray<ArrayList<LoadRequest>>();

    /**
     * Callers pass a cache to loadImage themselves; this shared one is used only if they pass it.
     */
    public BitmapCache getBitmapCache() {
        return bitmapCache;
    }

    /**
     * Created eagerly with the class, so its cache gets the default size from
     * computeDefaultSize().
     */
    private static final ImageLoader INSTANCE = new ImageLoader();

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /**
     * 長い辺が max を超える場合のみ、比率を保って max に収まるように縮小する（filterはかけない）
     * 縮小した場合は元のBitmapをrecycleする
     */
    private static Bitmap scaleToMax(Bitmap source, int max) {
        final int w = source.getWidth();
        final int h = source.getHeight();
        //リサイズ要否判定
        if (Math.max(w, h) > max) {
            // Example: 800x600 with max 200 gives rate 0.25, so 200x150; an image of 200x120 is
            // returned as is.
            final float rate = (float) max / (float) Math.max(w, h);
            Bitmap resized = BitmapScaler.scaleBitmap(source, rate, rate);
            if(!source.isRecycled()){
                // The source is recycled even if scaling failed and null is returned;
                // doInBackground then skips caching and reports no artwork.
                source.recycle();
            }
            return resized;

        } else {
            // Returned without copying; bitmaps cached by doInBackground are already within 200
            // px, so a cache hit from that path passes through here and is not recycled.
            return source;
        }
    }


    /**
     * アートワークを読み込むリクエストを表しているクラス
     */
    public static class LoadRequest {
        /**
         * Stored as 1 or 0 and not read by the load path.
         */
        public int fromCache;
        public long artworkId;
        public long position;
        /**
         * Weak so a waiting request does not keep the view or cache alive; get() may return null
         * by delivery time.
         */
        public WeakReference<ImageView> viewRef = null;
        public WeakReference<BitmapCache> cacheRef = null;
        /**
         * Held strongly until the request list for the position is removed.
         */
        public ImageLoadCallback callback = null;

        /**
         * コンストラクタ
         * @param fromCache 値は保持するのみで、読み込み時には参照しない
         */
        LoadRequest(boolean fromCache, long artworkId, long position, ImageView view, BitmapCache bitmapCache, ImageLoadCallback callback) {
            this.fromCache = fromCache ? 1 : 0;
            this.artworkId = artworkId;
            this.position = position;
            if (view != null) {
                viewRef = new WeakReference<ImageView>(view);
            }
            if (bitmapCache != null) {
                cacheRef = new WeakReference<BitmapCache>(bitmapCache);
            }
            this.callback = callback;
        }

        /**
         * オブジェクトが同じかどうかの判断基準
         */
        @Override
        public boolean equals(Object o) {
            //  LoadRequest ではない場合には同じじゃないとする
            if(!(o instanceof LoadRequest)){
                return false;
            }
            LoadRequest req = (LoadRequest) o;
            // どちらもcallbackをもっている場合は artworkId と callback の hashcode を比較する
            if(this.callback != null && req.callback != null){
                // Position, view and cache are ignored; e.g. one callback object used for two
                // requests of artwork 7 makes them equal, as do two callbacks with equal hash
                // codes.
                return req.artworkId == this.artworkId && req.callback.hashCode() == this.callback.hashCode() ;
            } else if(this.callback == null && req.callback == null){
                //  両方 callbackをもっていないけど, artworkIdが同じ
                return req.artworkId == this.artworkId;
            } else{
                // A request with a callback and one without are never equal.
                return false;
            }

        }

    } // LoadRequest


    //
    //  画像をロードするタスク
    //
    public static final class ArtworkLoadTask extends BackgroundTask<Void, Integer, Bitmap> {
        /**
         * Set to null once the task finishes or is cancelled; hasRequest then reports the task as
         * done to shouldStartLoad.
         */
        private LoadRequest request;
        /**
         * Weak so a running task does not keep the loader alive; doInBackground returns null if it
         * is gone.
         */
        private WeakReference<ImageLoader> loaderRef;

        ArtworkLoadTask(LoadRequest request , ImageLoader loader) {
            super();
            this.request = request;
            this.loaderRef = new WeakReference<ImageLoader>(loader);
        }

        private void clearRequest() {
            request = null;
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            if (request == null) {
                return;
            }
            DebugLog.logDebug(TAG, "ArtworkLog1: onCancelled(): position = " + request.position);

            ImageLoader artworkLoader = loaderRef.get();
            if (artworkLoader != null) {
                // Drops the whole list for the position, so requests from other views that joined
                // it get no callback.
                artworkLoader.loadersById.remove(request.position);
            }
            // Clearing makes a repeated call a no-op and makes hasRequest false.
            clearRequest();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The posted runnable already captured the request, so clearing the field here does
            // not affect delivery.
            clearRequest();
        }


        /**
         * リクエストを保持しているかどうか
         */
        boolean hasRequest() {
            return this.request != null;
        }

        /**
         * リクエストのアートワークIDの取得
         */
        public long getArtworkId() {
            // Throws if the request was cleared; shouldStartLoad calls this only after
            // hasRequest().
            return this.request.artworkId;
        }

        /**
         * 現在のタスクであるAdapterViewのポジションを取得する
         */
        public long getPosition() {
            return this.request.position;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            // バックグラウンドでの処理
            ImageLoader artworkLoader = loaderRef.get();
            Bitmap bitmap = null;
            if (artworkLoader == null) {
                return null;
            }
            // Kept as a local so the posted runnable reaches the map without going through the
            // weak loader reference.
            LongSparseArray<ArrayList<LoadRequest>> loadersById = artworkLoader.loadersById;

            DebugLog.logDebug(TAG, "ArtworkLog: doInBackground 1");

            // Cancellation is checked once; a cancel after this point can still let a result be
            // posted, though the position's list may be gone by then.
            if (!isCancelled()) {

                DebugLog.logDebug(TAG, "ArtworkLog: doInBackground 2");

                boolean getFromLibrary = false;

                // The request may already be null if a cancel ran on the main thread after the
                // check above.
                if (request != null) {
                    BitmapCache cache = null;
                    if (request.cacheRef != null) {
                        cache = request.cacheRef.get();
                    }
                    if (cache != null) {
                        // The key is the artwork id in decimal, e.g. 42 becomes "42"; the store
                        // further down uses the same key.
                        bitmap = cache.getBitmap(String.valueOf(request.artworkId));
                    }
                    // A recycled cached bitmap counts as a miss and is reloaded.
                    if (bitmap == null || bitmap.isRecycled()) {
                        getFromLibrary = true;

                        //  ライブラリから取得する
                        bitmap = MusicLibrary.getInstance().getAlbumArt(request.artworkId);

                    } else {
                        DebugLog.logDebug(TAG, "doInBackground: Has Valid Bitmap.");

                    }

                    DebugLog.logDebug(TAG, "ArtworkLog: doInBackground 4: srcImage = " + bitmap);

                    if (bitmap != null) {
                        // Caps the longer side at 200 px; a null result from failed scaling skips
                        // caching and is reported as no artwork.
                        bitmap = scaleToMax(bitmap, 200);

                        // ライブラリから取得したもののみキャッシュに保持
                        if (getFromLibrary) {
                            BitmapCache storeCache = null;
                            if (request.cacheRef != null) {
                                storeCache = request.cacheRef.get();
                            }
                            // The cache reference is read again because the cache may have been
                            // collected while loading.
                            if (bitmap != null && storeCache != null) {
                                DebugLog.logDebug(TAG, "ArtworkLog: doInBackground 4-2: bitmap = " + bitmap + ", BitmapCacher size = " +storeCache.size());

                                storeCache.putBitmap(String.valueOf(request.artworkId), bitmap);
                            }
                        }
                    }
                }

                // Posted even without a callback, so the position's request list is always cleared.
                // Read once: a cancel on the main thread clears the field (onCancelled).
                final LoadRequest targetRequest = request;
                if (targetRequest != null) {

                    // Copied into a final local so the anonymous Runnable can capture it.
                    final Bitmap finalBitmap = bitmap;

                    DebugLog.logDebug(TAG, "ArtworkLog: doInBackground 5: bitmap = " + bitmap);

                    // Posting to the main looper runs all callbacks and the list removal on the
                    // main thread, where views may be touched.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            // position をキーにリクエスト一覧を取得
                            ArrayList<LoadRequest> loadRequestList = loadersById.get(targetRequest.position);

                            if (loadRequestList != null) {
                                // リクエストが取れたら、そのすべてに返す
                                for (LoadRequest r : loadRequestList) {
                                    DebugLog.logDebug(TAG, "ArtworkLog: doInBackground 6-0");
                                    // 自分を除くリクエストに反映させる
                                    if (r == targetRequest) {
                                        continue;
                                    }

                                    DebugLog.logDebug(TAG, "ArtworkLog: doInBackground 6-1");

                                    // callbackがついていたらViewを取り出して、コールバックメソッドをよぶ
                                    if (r.callback != null) {
                                        DebugLog.logDebug(TAG, "ArtworkLog: doInBackground 6-2");

                                        if (r.viewRef != null) {
                                            DebugLog.logDebug(TAG, "ArtworkLog: doInBackground 6-3");

                                            // Every joined request gets this task's bitmap even if
                                            // it asked for another artwork id, because lists are
                                            // grouped by position only.
                                            if (finalBitmap != null) {
                                                if (finalBitmap.isRecycled()) {
                                                    // viewRef.get() can be null if the view was
                                                    // collected, so callbacks must accept a null view.
                                                    r.callback.onImageLoaded(false, null, r.position, r.viewRef.get());
                                                } else {
                                                    r.callback.onImageLoaded(true, finalBitmap, r.position, r.viewRef.get());
                                                }
                                            } else{
                                                r.callback.onImageLoaded(false, null, r.position, r.viewRef.get());

                                            }

                                        } else {
                                            // A null viewRef comes from a request created without
                                            // a view; the callback then gets null as the view.
                                            DebugLog.logDebug(TAG, "ArtworkLog: doInBackground 6-4");
                                            if (finalBitmap != null) {
                                                if (finalBitmap.isRecycled()) {
                                                    r.callback.onImageLoaded(false, null, r.position, null);
                                                } else {
                                                    r.callback.onImageLoaded(true, finalBitmap, r.position, null);
                                                }
                                            } else{
                                                r.callback.onImageLoaded(false, null, r.position, null);
                                            }

                                        }
                                    }
                                } // for
                            } // if



                            DebugLog.logDebug(TAG, "ArtworkLog: doInBackground 6-5: bitmap = " + finalBitmap);

                            // 自分へのコールバック
                            ImageView bitmapSetImageView = null;
                            if(targetRequest.viewRef != null){
                                DebugLog.logDebug(TAG, "ArtworkLog2: 0");
                                bitmapSetImageView = targetRequest.viewRef.get();
                            }
                            if (targetRequest.callback == null) {
                                DebugLog.logDebug(TAG, "ArtworkLog2: no callback");
                            } else if (finalBitmap != null) {
                                // A bitmap recycled between loading and delivery is reported as no
                                // artwork.
                                if (finalBitmap.isRecycled()) {
                                    DebugLog.logDebug(TAG, "ArtworkLog2: 1");
                                    targetRequest.callback.onImageLoaded(false, null, targetRequest.position, bitmapSetImageView);
                                } else {
                                    DebugLog.logDebug(TAG, "ArtworkLog2:2");
                                    targetRequest.callback.onImageLoaded(true, finalBitmap, targetRequest.position, bitmapSetImageView);
                                }
                            } else{
                                DebugLog.logDebug(TAG, "ArtworkLog2: 3");
                                targetRequest.callback.onImageLoaded(false, null, targetRequest.position, bitmapSetImageView);
                            }

                            // 使用済みのリクエストを削除
                            loadersById.remove(targetRequest.position);
                        }
                    });
                }

            } else {
                // The cancel already removed the position's requests on the main thread
                // (onCancelled).
                if(DebugLog.isDebugEnabled()){
                    DebugLog.logDebug(TAG, "ArtworkLog1: doInBackground 7: cancelled position = " + request.position);
                }
            }


            // onPostExecute ignores this value; delivery happens only through the posted runnable.
            return bitmap;
        } // doInBackground()


    }




    /**
     * 画像を読み込み、ImageViewにセットする
     *
     * @param fromCache リクエストに保持されるのみで、読み込み時には参照されない
     * @param artworkId MediaStoreに登録された　アートワークIDをセットする
     * @param position  アダプタに紐付いたviewがどのポジションのものなのかを判断するために使う
     * @param view      セットする先の ImageView
     * @param callback  ArtworkLoadTaskが非同期で終了したタイミングでこのメソッドがよばれる
     */
    public synchronized void loadImage(boolean fromCache, long artworkId, long position, ImageViewWithAsyncTask view, BitmapCache cache, Resources res, ImageLoadCallback callback) {
        // view must not be null, since its hashCode is read here and it is linked to the task
        // below.
        DebugLog.logDebug(TAG, "AsyncImageLoader passed 1: imageView -> "+ view.hashCode() +", id -> "+ artworkId);

        //
        // 同じviewをもっているタスクがすでに登録されているかを判定
        //
        if (!shouldStartLoad(position, view)) {
            // A second call for the position this view is already loading is dropped: its request
            // is not filed and its callback is not called.
            return;
        }

        // 画像を読み込むリクエスト
        LoadRequest request = new LoadRequest(fromCache, artworkId, position, view, cache, callback);

        // 保持リクエスト配列
        ArrayList<LoadRequest> requestList = loadersById.get(position);

        //  指定した位置にrequestListがない場合
        if (requestList == null) {
            DebugLog.logDebug(TAG, "AsyncImageLoader passed 2:");

            //  新規で登録して実行する
            requestList = new ArrayList<LoadRequest>();
            // The starting request is the first element; the runnable skips it by identity and
            // answers it last.
            requestList.add(request);
            loadersById.put(position, requestList);

            //
            // 実行する
            //
            ArtworkLoadTask task = new ArtworkLoadTask(request, this);
            // Linking lets the next loadImage on this reused view find and cancel this task if the
            // position changed.
            view.setImageLoaderAsyncTask(task);

            // Runs on the shared BackgroundTask.THREAD_POOL executor.
            task.executeOnExecutor(BackgroundTask.THREAD_POOL);

        } else {
            // 実行せずに既存のリストに追加する
            DebugLog.logDebug(TAG, "AsyncImageLoader passed 3:");
            // Example: two views ask for position 5 while it loads; the second request waits here
            // and is answered by the first request's task.
            requestList.add(request);
        }
    }

    /**
     * ImageViewに保持されているタスクが同じポジションを読み込み中かを確認する
     * 別のポジションを読み込み中の場合は、そのタスクをキャンセル
     *
     * @return 読み込みを開始する場合は true
     */
    private boolean shouldStartLoad(long position, ImageViewWithAsyncTask view) {
        if (view != null) {
            // ImageViewに保持されているタスクを取得する
            ArtworkLoadTask oldTask = view.getImageLoaderAsyncTask();
            if (oldTask != null) {
                // 保持リクエストがまだあるタスク
                if (oldTask.hasRequest()) {
                    if (position == oldTask.getPosition()) {
                        // すでに起動中
                        DebugLog.logDebug(TAG, "AsyncImageLoader not execute: don't execute task, each position =" + position);

                        // Same position already loading for this view, so no second task is
                        // started.
                        return false;
                    } else {
                        DebugLog.logDebug(TAG, "AsyncImageLoader canceled: cancel task, position = " + position + ", task.getID() = " + oldTask.getArtworkId());

                        // The cancel leads to onCancelled, which removes the old position's list,
                        // including requests from other views waiting on it.
                        oldTask.cancel(true);
                    }
                }
            }
        }
        // Also true for a null view or a view with no live task.
        return true;
    }



} // ImageLoader
