/*
 * RecyclerView adapter for library rows: albums, artists, playlists, songs, or path 0 for an
 * album-detail cursor, all from a flat list of LibraryItem values. LibraryItems turns a cursor, or
 * a list of playlist media items, into those values and closes the cursor afterwards. Binding sets
 * the text, starts an artwork load tagged with the bound position and assigns per-row transition
 * names. Clicks go to the listener together with the transition views. The titles index, keyed by
 * each item's source position, supplies section labels through getLabel and marks section starts
 * through isEnabled.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.image.DebugLog;
import jp.selvedex.mle.soundtune.image.ImageLoadCallback;
import jp.selvedex.mle.soundtune.image.ImageLoader;
import jp.selvedex.mle.soundtune.image.ImageViewWithAsyncTask;
import jp.selvedex.mle.soundtune.library.AlbumCursor;
import jp.selvedex.mle.soundtune.library.AlbumDetailCursor;
import jp.selvedex.mle.soundtune.library.ArtistCursor;
import jp.selvedex.mle.soundtune.library.PlaylistCursor;
import jp.selvedex.mle.soundtune.library.PlaylistLoader;
import jp.selvedex.mle.soundtune.library.SongItemCursor;
import jp.selvedex.mle.soundtune.widget.CurveLabelProvider;

/**
 * ライブラリアイテムの表示と選択を処理する RecyclerView adapter.
 */
public class LibraryBrowserAdapter
    extends RecyclerView.Adapter<LibraryBrowserAdapter.LibraryItemViewHolder>
    implements CurveLabelProvider {

    /**
     * ビューとしてのアイテム表示.
     */
    public class LibraryItemViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final ImageViewWithAsyncTask artwork;
        public final TextView title;
        public final TextView detail;
        public final TextView moreDetail;
        /**
         * Set on each bind and read by the click listener.
         */
        public LibraryItems.LibraryItem item;

        /**
         * currentPath must match the type that chose the layout in onCreateViewHolder. For artists
         * and playlists the single-line layout has no detail views, so both detail fields are
         * null.
         */
        public LibraryItemViewHolder(final View itemView, int currentPath) {
            super(itemView);
            root = itemView;
            artwork = itemView.findViewById(R.id.imageView);
            title = itemView.findViewById(R.id.contentText);
            if (currentPath == R.string.library_artists
                    || currentPath == R.string.library_playlists) {
                detail = null;
                moreDetail = null;
            } else {
                detail = itemView.findViewById(R.id.detailText);
                moreDetail = itemView.findViewById(R.id.moreDetailText);
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + title.getText() + "'";
        }
    }

    /**
     * 表示アイテムのリスト.
     */
    public static class LibraryItems {

        /**
         * 表示アイテムクラス.
         */
        public class LibraryItem {
            public final long itemId;
            /**
             * Album id used to load artwork for album, album-detail, artist and song rows.
             */
            public final long artworkId;
            public final String title;
            public final String detail;
            public final String moreDetail;
            public final String uri;
            /**
             * Row index in the source cursor or list; it is the key into the adapter's titles
             * index.
             */
            public final int position;

            public LibraryItem(long id, int pos, long artworkId,
                               String title, String detail, String moreDetail, String uri) {
                this.itemId = id;
                this.position = pos;
                this.artworkId = artworkId;
                this.title = title;
                this.detail = detail;
                this.moreDetail = moreDetail;
                this.uri = uri;
            }

            @Override
            public String toString() {
                return this.title;
            }
        }

        /**
         * Rows in source order.
         */
        public final List<LibraryItem> items = new ArrayList<>();
        /**
         * Lookup by itemId. Rows that share an id replace earlier ones, so the media-item
         * constructor, which gives every row -1, leaves a single entry.
         */
        public final Map<Long, LibraryItem> itemsById = new HashMap<>();
        private String defaultTitle = "Item";

        /**
         * 引数のカーソルから表示アイテムを構成する.
         *
         * @param currentPath      カレントパス
         * @param cursor           カーソル
         */
        @SuppressWarnings("unchecked")
        public LibraryItems(final int currentPath, Cursor cursor) {

            // A null cursor yields empty lists.
            if (cursor != null) {
                LongSparseArray<String> nameList = null;
                // Only the artists path creates nameList, and only that path reads it.
                if (currentPath == R.string.library_artists) {
                    // アーティストタイプはアーティストIDで重複排除する.
                    nameList = new LongSparseArray<>();
                }

                if (cursor.moveToFirst()) {
                    // Declared outside the loop, so a path that does not assign a field keeps its
                    // previous or initial value. detail2 is never assigned and stays empty.
                    long id = -1, artworkId = -1, duplicatedPk;
                    String title = "", detail = "", detail2 = "";
                    boolean enableItem = true;

                    do {
                        switch (currentPath) {
                            // Path 0 reads an album-detail cursor the same way the albums path
                            // reads its cursor.
                            case 0:
                                if (cursor instanceof AlbumDetailCursor) {
                                    final AlbumDetailCursor albumDetailCursor
                                            = (AlbumDetailCursor) cursor;
                                    title = albumDetailCursor.getAlbum();
                                    detail = albumDetailCursor.getArtist();
                                    artworkId = albumDetailCursor.getId();
                                    id = albumDetailCursor.getId();
                                }
                                break;
                            case R.string.library_albums:
                                if (cursor instanceof AlbumCursor) {
                                    final AlbumCursor albumCursor = (AlbumCursor) cursor;
                                    title = albumCursor.getAlbum();
                                    detail = albumCursor.getArtist();
                                    artworkId = albumCursor.getId();
                                    id = albumCursor.getId();
                                }
                                break;
                            case R.string.library_artists:
                                if (cursor instanceof ArtistCursor) {
                                    final ArtistCursor artistCursor = (ArtistCursor) cursor;
                                    title = artistCursor.getArtist();
                                    duplicatedPk = artistCursor.getArtistId();
                                    // The first row for an artist id adds an item and later rows
                                    // with that id are skipped. For example, artist ids 7, 7, 9
                                    // give two items, 7 and 9.
                                    if (nameList.get(duplicatedPk) == null) {
                                        artworkId = artistCursor.getAlbumId();
                                        id = duplicatedPk;
                                        nameList.append(duplicatedPk, title);
                                        enableItem = true;
                                    } else {
                                        enableItem = false;
                                    }
                                }
                                break;
                            case R.string.library_playlists:
                                if (cursor instanceof PlaylistCursor) {
                                    final PlaylistCursor playlistCursor = (PlaylistCursor) cursor;
                                    title = playlistCursor.getName();
                                    id = playlistCursor.getId();
                                    artworkId = playlistCursor.getTrackCount();
                                }
                                break;
                            case R.string.library_songs:
                                if (cursor instanceof SongItemCursor) {
                                    final SongItemCursor songItemCursor = (SongItemCursor) cursor;
                                    title = songItemCursor.getTitle();
                                    detail = songItemCursor.getArtist();
                                    artworkId = songItemCursor.getAlbumId();
                                    // Song ids count up from the starting -1: the first song gets
                                    // 0, the next 1, and so on.
                                    id += 1;
                                }
                                break;
                        }

                        // enableItem changes only on the artists path; every other path adds each
                        // row.
                        if (enableItem) {
                            addItem(new LibraryItem(id, cursor.getPosition(), artworkId, title,
                                    detail, detail2, ""));
                        }
                    } while (cursor.moveToNext());
                }

                // The cursor is closed here even when it has no rows, so the caller must not use
                // it after construction.
                cursor.close();
            }
        }

        public LibraryItems(final ArrayList<PlaylistLoader.MediaItem> itemList) {
            // Positions follow list order from 0; itemId is always -1, and the uri comes from the
            // media item.
            int position = 0;
            for (final PlaylistLoader.MediaItem item : itemList) {
                final String title = item.title;
                final String uri = item.uri;
                final long artworkId = item.artworkId;
                addItem(new LibraryItem(-1, position++, artworkId, title, "", "", uri));
            }
        }

        /**
         * Keeps the list and the id map in step.
         */
        private void addItem(final LibraryItem item) {
            items.add(item);
            itemsById.put(item.itemId, item);
        }
    }

    private final List<LibraryItems.LibraryItem> items;
    private final SparseArray<String> titles;
    private final LibraryBrowserListener listener;
    /**
     * Library path resource id, or 0, that selects the layout, the holder fields and the
     * transition names.
     */
    private final int browseType;

    /**
     * コンストラクタ.
     *
     * @param type      表示タイプ
     * @param items     表示アイテムのリスト
     * @param titles    タイトルのインデックス情報
     * @param listener  アイテム選択を受け取るリスナー
     */
    public LibraryBrowserAdapter(int type, final List<LibraryItems.LibraryItem> items,
                                 final SparseArray<String> titles,
                                 final LibraryBrowserListener listener) {
        this.items = items;
        this.titles = titles;
        this.listener = listener;
        this.browseType = type;
    }

    @Override
    public String getLabel(final int position) {
        // Without an index every label is empty.
        if (titles == null) {
            return "";
        }

        final int recyclerPosition = items.get(position).position;
        // An exact hit means this row starts a section; otherwise the nearest earlier key gives
        // the label. SparseArray keys are in ascending order, so the scan stops at the first key
        // past the row. With keys 0 "A" and 5 "B", row 3 gets "A", row 7 gets "B", and a row
        // before every key gets an empty label.
        String title = titles.get(recyclerPosition);
        if (title == null) {
            title = "";
            for (int i = 0; i < titles.size(); i++) {
                final int t = titles.keyAt(i);
                if (t <= recyclerPosition) {
                    title = titles.valueAt(i);
                } else {
                    break;
                }
            }
        }
        return title;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public LibraryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v;
        // Artists and playlists use the single-line layout, which matches the null detail fields
        // in the holder.
        if (browseType == R.string.library_artists
                || browseType == R.string.library_playlists) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_library_browser_single_item, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_library_browser_item, parent, false);
        }
        return new LibraryItemViewHolder(v, browseType);
    }

    @Override
    public void onBindViewHolder(final LibraryItemViewHolder holder, int position) {
        holder.item = items.get(position);
        // The placeholder is set first so a recycled view does not keep a previous row's artwork
        // while loading.
        holder.artwork.setImageResource(R.drawable.no_artwork_large);
        final Context context = holder.root.getContext();
        // An artworkId of -1 means no artwork, and no load is started; playlist rows hold their
        // track count there and load none.
        long albumId = holder.item.artworkId;
        if (albumId != -1L && browseType != R.string.library_playlists) {
            // The tag records the position this view is bound to, and the callback compares the
            // returned key with it.
            holder.artwork.setTag(Long.valueOf(position));
            ImageLoader.getInstance().loadImage(true, albumId, position, holder.artwork,
                    ImageLoader.getInstance().getBitmapCache(), context.getResources(),
                new ImageLoadCallback() {

                    /* (non-Javadoc)
                     * @see jp.selvedex.mle.soundtune.image.ImageLoadCallback#onImageLoaded(boolean, android.graphics.Bitmap, long, android.widget.ImageView)
                     */
                    @Override
                    public void onImageLoaded(boolean success, Bitmap bitmap, long key, ImageView imageView) {
                        if (imageView == null) {
                            return;
                        }
                        // With no tag or a failed load, the placeholder is shown.
                        if (!success || imageView.getTag() == null) {
                            imageView.setImageResource(R.drawable.no_artwork_large);
                            DebugLog.logDebug("onBindViewHolder",  "onBindViewHolder: 3");
                        } else if (key == (Long) imageView.getTag() && bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                            DebugLog.logDebug("onBindViewHolder", "onBindViewHolder: 1");
                        } else {
                            imageView.setImageResource(R.drawable.no_artwork_large);
                            DebugLog.logDebug("onBindViewHolder",  "onBindViewHolder: 2");
                        }
                    }
                });
        }
        String title = holder.item.title;
        String detail = holder.item.detail;
        String moreDetail = holder.item.moreDetail;
        // Null strings are shown as empty text.
        if (title == null) {
            title = "";
        }
        if (detail == null) {
            detail = "";
        }
        if (moreDetail == null) {
            moreDetail = "";
        }
        holder.title.setText(title);
        // Single-line rows have no detail views, hence the null checks.
        if (holder.detail != null) {
            holder.detail.setText(detail);
        }
        if (holder.moreDetail != null) {
            holder.moreDetail.setText(moreDetail);
        }

        // Transition animations.
        final View transitionViews[];
        switch (browseType) {
            case R.string.library_albums:
            case 0:
                // Names embed the position, so each row's views get distinct names; position 4
                // gives artwork4, content4 and detail4. Locale.ENGLISH keeps the digits ASCII
                // whatever the device locale.
                transitionViews = new View[3];
                transitionViews[0] = holder.artwork;
                transitionViews[1] = holder.title;
                transitionViews[2] = holder.detail;
                transitionViews[0].setTransitionName(
                    String.format(Locale.ENGLISH, "artwork%d", position));
                transitionViews[1].setTransitionName(
                    String.format(Locale.ENGLISH, "content%d", position));
                transitionViews[2].setTransitionName(
                    String.format(Locale.ENGLISH, "detail%d", position));
                break;
            case R.string.library_playlists:
                transitionViews = new View[2];
                transitionViews[0] = holder.artwork;
                transitionViews[1] = holder.title;
                transitionViews[0].setTransitionName(
                    String.format(Locale.ENGLISH, "artwork%d", position));
                transitionViews[1].setTransitionName(
                    String.format(Locale.ENGLISH, "content%d", position));
                break;
            default:
                // Other types pass no shared views.
                transitionViews = null;
        }

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (listener != null) {
                    // itemId and uri come from the item bound at click time; the transition views
                    // are the array from this bind.
                    listener.onItemClick(0, holder.item.itemId, holder.item.uri, transitionViews);
                }
            }
        });
    }

    @Override
    public boolean isEnabled(final int position) {
        // A row is enabled only when the titles index has an entry exactly at its source position,
        // that is, when it starts a section.
        final int recyclerPosition = items.get(position).position;
        return titles != null && titles.get(recyclerPosition) != null;
    }
}
