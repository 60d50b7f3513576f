/*
 * Binds a list of library rows to a RecyclerView. ItemList turns either a Cursor or a list of
 * Track objects into Item records with a zero-based index, and the adapter draws each Item into an
 * ItemViewHolder. In album mode the thumbnail shows the track number as a drawn avatar. In any
 * other mode it starts as a placeholder and album art is fetched through ImageLoader, with the
 * position stored as the view's tag so a late result can be matched to the row that asked for it.
 * A row click reports the item's index to the LibraryBrowserListener.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.image.DebugLog;
import jp.selvedex.mle.soundtune.image.ImageLoadCallback;
import jp.selvedex.mle.soundtune.image.ImageLoader;
import jp.selvedex.mle.soundtune.image.ImageViewWithAsyncTask;
import jp.selvedex.mle.soundtune.library.SongCursor;
import jp.selvedex.mle.soundtune.library.TrackCursor;
import jp.selvedex.mle.soundtune.model.media.Track;
import jp.selvedex.mle.soundtune.widget.AvatarDrawable;

/**
 * Adapter for list items.
 */
public class LibraryBrowserAdapter2 extends RecyclerView.Adapter<LibraryBrowserAdapter2.ItemViewHolder> {

    /**
     * Held by reference, not copied, so changes made to the caller's list show up in getItemCount
     * and in binding.
     */
    private final List<ItemList.Item> items;
    private final LibraryBrowserListener listener;
    /**
     * Set both when a header holder is created and when one is bound; it always holds the latest
     * header root view.
     */
    private View headerView;
    /**
     * A string resource id compared against R.string.view_title_album to pick the row style: album
     * rows read trackNumber, other rows read contentId to load art.
     */
    private int viewTitleMode;

    /**
     * Constructor.
     */
    public LibraryBrowserAdapter2(int viewTitleMode, List<ItemList.Item> items
            , LibraryBrowserListener listener) {
        this.items = items;
        this.listener = listener;
        this.viewTitleMode = viewTitleMode;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Every position reports type 1, so onCreateViewHolder inflates the item layout and
        // onBindViewHolder takes the row path that sets a click listener.
        return 1;
    }

    /**
     * The view holder for each row.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Reassigned on each bind; the click listener reads it at click time, so a recycled holder
         * reports the item it currently shows.
         */
        public ItemList.Item item;
        public final ImageViewWithAsyncTask thumbnail;
        public final TextView titleText;
        public final TextView detailText;
        public final TextView moreDetailText;
        public final View rootView;

        /**
         * Looks up the four child views once, so binding does not search the view tree for every
         * row.
         */
        public ItemViewHolder(View view) {
            super(view);
            this.rootView = view;
            this.thumbnail = view.findViewById(R.id.imageView);
            this.titleText = view.findViewById(R.id.contentText);
            this.detailText = view.findViewById(R.id.detailText);
            this.moreDetailText = view.findViewById(R.id.moreDetailText);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + this.titleText.getText() + "'";
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;

        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_library_detail_header, parent, false);
                this.headerView = view;
                break;

            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_library_browser_item, parent, false);
                break;
        }
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int viewType) {
        // The second parameter carries the adapter position despite its name; it is saved as
        // position before viewType is replaced by the row type for that position.
        int position = viewType;
        viewType = this.getItemViewType(viewType);
        holder.item = items.get(position);

        String title = "";
        String artist = "";
        String album = "";
        if (viewType != 0) {
            if (this.viewTitleMode == R.string.view_title_album) {
                // INVISIBLE hides the album line but keeps its space in the layout.
                holder.moreDetailText.setVisibility(View.INVISIBLE);

                String trackString;
                int trackNumber = holder.item.trackNumber;
                // Missing or non-positive track numbers show a dash: a trackNumber of 3 draws "3",
                // while 0 or the -1 default draws "-".
                if (trackNumber <= 0) {
                    trackString = "-";
                } else {
                    trackString = String.valueOf(trackNumber);
                }
                AvatarDrawable avatarDrawable = new AvatarDrawable.IconDrawableBuilder(holder.rootView.getContext())
                        .text(trackString)
                        .textSizeDp(20f)
                        .solidColor(Color.WHITE)
                        .build3();

                // CENTER keeps the drawable at its own size instead of scaling it, and the
                // background is cleared so nothing shows behind the drawn number.
                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                holder.thumbnail.setImageDrawable(avatarDrawable);
                holder.thumbnail.setBackground(null);
            } else {
                holder.moreDetailText.setVisibility(View.VISIBLE);
                Context context = holder.rootView.getContext();

                // Shows the placeholder at once, so a recycled view never keeps the art of its
                // previous row while the load runs.
                holder.thumbnail.setImageResource(R.drawable.no_artwork_large);

                // A contentId of -1, the ItemList default when no value was read, skips the load
                // and leaves the placeholder.
                if (holder.item.contentId != -1) {
                    // The view tag and the request tag are both the position as a long; the
                    // callback compares them to tell whether the view has since been bound to
                    // another row.
                    holder.thumbnail.setTag((long) position);
                    ImageLoader.getInstance().loadImage(true, holder.item.contentId, (long) position, holder.thumbnail,
                            ImageLoader.getInstance().getBitmapCache(), context.getResources(), new ImageLoadCallback() {
                                @Override
                                public void onImageLoaded(boolean succeeded, Bitmap bm1, long tag, ImageView imageView) {
                                    if (imageView == null) {
                                        return;
                                    }
                                    if (succeeded && imageView.getTag() != null) {
                                        // Example: a request for position 4 finishes after the
                                        // view was rebound to position 9; the tag now reads 9, so
                                        // the bitmap is dropped and the placeholder is set.
                                        if (tag == (long) imageView.getTag() && bm1 != null) {
                                            imageView.setImageBitmap(bm1);
                                            DebugLog.logDebug("onBindViewHolder", "onBindViewHolder: 1");
                                        } else {
                                            imageView.setImageResource(R.drawable.no_artwork_large);
                                            DebugLog.logDebug("onBindViewHolder", "onBindViewHolder: 2");
                                        }
                                    } else {
                                        imageView.setImageResource(R.drawable.no_artwork_large);
                                        DebugLog.logDebug("onBindViewHolder", "onBindViewHolder: 3");
                                    }
                                }
                            }
                    );
                }
            }
        }

        // Text is filled for every row type; null fields become empty strings, so a recycled row
        // never keeps old text.
        title = holder.item.title;
        artist = holder.item.artist;
        album = holder.item.album;
        if (title == null) {
            title = "";
        }
        if (artist == null) {
            artist = "";
        }
        if (album == null) {
            album = "";
        }
        holder.titleText.setText(title);
        holder.detailText.setText(artist);
        holder.moreDetailText.setText(album);

        if (viewType == 1) {
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports only the item's index, with a fixed 0, an empty string and null as
                    // the other arguments; the check covers a null listener passed to the
                    // constructor.
                    if (listener != null) LibraryBrowserAdapter2.this.listener.onItemClick(0, holder.item.index, "", null);
                }
            });
        } else {
            this.headerView = holder.rootView;
        }
    }

    /**
     * Builds the row list in order and keeps an index lookup beside it; both collections are
     * filled only through addItem.
     */
    public static class ItemList {
        /**
         * An Item.
         */
        public class Item {
            /**
             * Zero-based position among the rows that a constructor accepted; it is the value a
             * click reports and the key in itemsById.
             */
            public final int index;
            public final int trackNumber;
            public final long contentId;
            public final String title;
            public final String artist;
            public final String album;
            public final String extra;

            public Item(int index, int trackNumber, long contentId, String title, String artist, String album, String extra) {
                this.index = index;
                this.trackNumber = trackNumber;
                this.contentId = contentId;
                this.title = title;
                this.artist = artist;
                this.album = album;
                this.extra = extra;
            }

            @Override
            public String toString() {
                return this.title;
            }
        }

        public final List<ItemList.Item> items = new ArrayList<ItemList.Item>();
        public final Map<Integer, ItemList.Item> itemsById
                = new HashMap<Integer, ItemList.Item>();

        /**
         * Adds to both collections; an item whose index is already a key replaces the earlier map
         * entry, while the list keeps both items.
         */
        private void addItem(ItemList.Item item) {
            this.items.add(item);
            this.itemsById.put(item.index, item);
        }

        /**
         * Constructor.
         */
        public ItemList(int viewTitleMode, Cursor cursor) {

            // A null cursor yields an empty list and an empty cursor skips the loop; any non-null
            // cursor is closed afterwards, so callers must not use it again.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The index is incremented before use, so the first accepted row gets 0;
                    // trackNumber and contentId stay -1 and album stays empty unless a branch sets
                    // them.
                    int index = -1, trackNumber = -1;
                    long contentId = -1;
                    String title = "", artist = "", album = "";
                    // Values of the previous row are kept when the cursor type does not match.
                    do {
                        if (viewTitleMode == R.string.view_title_album) {
                            if (cursor instanceof TrackCursor) {
                                TrackCursor trackCursor = (TrackCursor) cursor;
                                title = trackCursor.getTitle();
                                artist = trackCursor.getArtist();
                                album = trackCursor.getAlbum();
                                contentId = trackCursor.getAlbumId();
                                trackNumber = trackCursor.getTrackNumber();
                                index++;
                            }
                        } else if (viewTitleMode == R.string.view_title_playlist && cursor instanceof SongCursor) {
                            SongCursor songCursor = (SongCursor) cursor;
                            title = songCursor.getTitle();
                            artist = songCursor.getArtist();
                            contentId = songCursor.getAlbumId();
                            index++;
                        }
                        // Called for each cursor row whether or not a branch matched, so the item
                        // count equals the row count; an unmatched first row gives index -1 and
                        // contentId -1.
                        addItem(new ItemList.Item(index, trackNumber, contentId, title, artist, album, ""));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        /**
         * Constructor.
         */
        public ItemList(ArrayList<Track> tracks) {
            // A null list gives no items. Each track gets its list position as index, a
            // trackNumber of -1 and an empty album; for example, the third track gets index 2.
            if (tracks != null) {
                int index = -1;
                int trackNumber = -1;
                long contentId;
                String album = "", title, artist;
                for (Track track : tracks) {
                    index++;
                    title = track.getTitle();
                    artist = track.getArtist();
                    contentId = track.getAlbumId();
                    addItem(new ItemList.Item(index, trackNumber, contentId, title, artist, album, ""));
                }
            }
        }
    }
}
