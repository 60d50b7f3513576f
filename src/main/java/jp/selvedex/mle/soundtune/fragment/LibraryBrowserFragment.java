/*
 * Shows one view of the music library in a RecyclerView under a collapsing app bar and starts
 * playback of the listed tracks. The view is one of playlists, songs, artists or albums, or the
 * albums of one artist when libraryType is 0. After the views are bound, onViewsReady sets the
 * title and buttons, registers a MediaStore observer, installs a layout manager and calls
 * loadItems. The asynchronous callbacks from loadItems install a new LibraryBrowserAdapter and,
 * for songs and artist albums, keep the loaded track list in tracks for the play, shuffle and
 * song-click paths. Media changes are debounced through mainHandler and MediaRefreshTask, and
 * cause a reload only when MusicLibrary's latest-added entry differs from the pair recorded in
 * App. Item clicks either play a song or are forwarded to the parent fragment and the host
 * activity, both of which must implement LibraryBrowserListener.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.analytics.AnalyticsReporter;
import jp.selvedex.mle.soundtune.app.App;
import jp.selvedex.mle.soundtune.convert.DrawableUtils;
import jp.selvedex.mle.soundtune.fonts.FontPaths;
import jp.selvedex.mle.soundtune.library.MusicLibrary;
import jp.selvedex.mle.soundtune.library.AlbumDetailListener;
import jp.selvedex.mle.soundtune.library.AlbumLoadListener;
import jp.selvedex.mle.soundtune.library.ArtistLoadListener;
import jp.selvedex.mle.soundtune.library.ItemsLoadListener;
import jp.selvedex.mle.soundtune.library.PlaylistLoadListener;
import jp.selvedex.mle.soundtune.library.SongListLoadListener;
import jp.selvedex.mle.soundtune.library.AlbumCursor;
import jp.selvedex.mle.soundtune.library.AlbumDetailCursor;
import jp.selvedex.mle.soundtune.library.ArtistCursor;
import jp.selvedex.mle.soundtune.library.PlaylistCursor;
import jp.selvedex.mle.soundtune.library.PlaylistLoader;
import jp.selvedex.mle.soundtune.library.SongItemCursor;
import jp.selvedex.mle.soundtune.library.QueueEntry;
import jp.selvedex.mle.soundtune.model.ToggleState;
import jp.selvedex.mle.soundtune.model.RepeatMode;
import jp.selvedex.mle.soundtune.model.media.Track;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.widget.AvatarDrawable;
import jp.selvedex.mle.soundtune.widget.FastScroller;
import jp.selvedex.mle.soundtune.widget.RepeatButtons;
import jp.selvedex.mle.soundtune.widget.SectionDecoration;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_library_browser)
public class LibraryBrowserFragment extends Fragment {
    /**
     * Log tag built from the class name, giving "SoundTune[LibraryBrowserFragment]".
     */
    private static String TAG = "SoundTune" + "[" + LibraryBrowserFragment.class.getSimpleName() + "]";
    /**
     * Tracks whether the app bar is expanded. offsetListener sets it to false only when the bar is
     * fully collapsed, onViewsReady reapplies it, and the scrub listener reads it to decide
     * whether to collapse the bar.
     */
    @InstanceState
    protected boolean isAppBarExpanded = true;
    /**
     * Layout manager state captured by saveScrollState. When it is non-null, the first global
     * layout restores it instead of scrolling to the top.
     */
    @InstanceState
    protected Parcelable recyclerState;
    @ViewById(R.id.appBarLayout)
    AppBarLayout appBarLayout;
    /**
     * Selects the list: one of the library string resource ids handled in loadItems, or 0 for the
     * albums of the artist in itemId. Any non-zero value is also used as the title resource, so it
     * must be a valid string id.
     */
    @FragmentArg
    int libraryType;
    /**
     * Artist id, read only when libraryType is 0, both for the title lookup and for
     * loadAlbumsOfArtistAsync.
     */
    @FragmentArg
    long itemId;
    @FragmentArg
    String itemKey;
    @ViewById(R.id.headerImage)
    ImageView headerImage;
    @ViewById(R.id.toolbar)
    Toolbar toolbar;
    @ViewById(R.id.titleText)
    TextView titleText;
    @ViewById(R.id.bigTitleText)
    TextView bigTitleText;
    @ViewById(R.id.playButton)
    FloatingActionButton playButton;
    @ViewById(R.id.shuffleButton)
    FloatingActionButton shuffleButton;
    @ViewById(R.id.repeatButton)
    FloatingActionButton repeatButton;
    @ViewById(R.id.libraryBrowserRecyclerView)
    RecyclerView recyclerView;
    @ViewById(R.id.fastScroller)
    FastScroller fastScroller;
    @ViewById(R.id.emptyTextView)
    TextView emptyTextView;
    @ViewById(R.id.progressWait)
    ProgressBar progressWait;
    /**
     * Host activity listener, checked in onAttach and cleared in onDetach. It receives item
     * clicks, home navigation and toolbar setup, and every call site checks it for null.
     */
    private LibraryBrowserListener activityListener;
    /**
     * Parent fragment listener, also required in onAttach. On an item click it is notified before
     * the activity.
     */
    private LibraryBrowserListener parentListener;
    /**
     * Column count for the list. A value of 1 or less gives a LinearLayoutManager, and a larger
     * value gives a GridLayoutManager with that many columns.
     */
    private int spanCount = 1;

    // Home ボタンが押されたかどうかのフラグ
    private boolean homeClicked = false;

    /**
     * Tracks to hand to the playback service. The songs and artist-album loads set it, as does
     * loadTracksAndPlay, and the other list types clear it. While it is null, play and shuffle
     * work only for the albums list, which loads tracks on demand, and song clicks do nothing.
     */
    private ArrayList<Track> tracks = null;

    /**
     * True from the moment a MediaRefreshTask is posted until it runs or is cancelled. It keeps
     * scheduleRefresh from posting a second copy.
     */
    private boolean refreshPending = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single instance is reused so that removeCallbacks can find and drop the posted task.
     */
    private final MediaRefreshTask mediaRefreshTask = new MediaRefreshTask();
    /**
     * Debounce window: every change notification that arrives within 2600 ms of the first one is
     * folded into a single refresh.
     */
    private final long refreshDelayMs = 2600L;

    /**
     * Callbacks arrive on the main looper, so scheduleRefresh runs on the same thread as the
     * posted task and as the lifecycle methods that cancel it.
     */
    private ContentObserver mediaObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Logger2.debug(TAG, "ContentObserver 1: selfChange -> " + selfChange);
            // Each notification, including those for descendant URIs, only schedules a delayed
            // refresh and never reloads directly.
            scheduleRefresh();
        }
    };

    public LibraryBrowserFragment() {
        // Instances are not retained across configuration changes, so state survives only through
        // the arguments and the @InstanceState fields.
        setRetainInstance(false);
    }

    /**
     * Copies the layout manager's scroll state into recyclerState. It is called when instance
     * state is saved and just before an item click navigates to another screen.
     */
    private void saveScrollState() {
        if (recyclerView == null) {
            return;
        }

        // RecyclerView のレイアウトマネージャーの状態を取得
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Relies on onViewsReady having set a layout manager before any save can happen.
        recyclerState = layoutManager.onSaveInstanceState();
    }

    /**
     * Reapplies recyclerState. It is called from the one-shot global layout listener set up in
     * onViewsReady.
     */
    private void restoreScrollState() {
        if (recyclerView == null)
            return;

        // RecyclerView のレイアウトマネージャーの状態を復元
        if (recyclerState != null) {
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            layoutManager.onRestoreInstanceState(recyclerState);
        }
    }

    // ライブラリアイテムをすべて再生する
    private void playAll() {
        // Plays the current list in order because shuffle is forced off. Like shuffle, this goes
        // through playTracks and may first load album tracks.
        playTracks(ToggleState.OFF);
    }

    /**
     * Blurs the header artwork, fills the play and shuffle buttons with glyphs from the app's icon
     * font, and styles the repeat button for the current service mode. All three buttons are shown
     * for songs, albums and artist-album views and hidden for artists and playlists.
     */
    private void updateControls() {
        int radius = DrawableUtils.getResourceFloat(getContext(), R.dimen.library_no_artwork_blur_radius);
        if(headerImage != null) {
            // The header is replaced only when the effect returns a drawable. A null result leaves
            // the current image in place.
            Drawable drawable = DrawableUtils.applyEffectToDrawable(getContext(), headerImage.getDrawable(), radius);
            if(drawable != null) {
                headerImage.setImageDrawable(drawable);
            }
        }

        // Hidden buttons use INVISIBLE, so they keep their layout space.
        final boolean showButtons = libraryType != R.string.library_artists
                && libraryType != R.string.library_playlists;

        if (playButton != null) {
            // White 24dp icon drawn as text from the font at FontPaths.getFontPath(). The typeface
            // is created from assets on every call of this method.
            Drawable playDrawable = new AvatarDrawable.IconDrawableBuilder(getContext())
                    .text("\ue900")
                    .solidColor(Color.WHITE)
                    .textSizeDp(24f)
                    .typeface(Typeface.createFromAsset(getContext().getAssets(), FontPaths.getFontPath()))
                    .build3();

            playButton.setImageDrawable(playDrawable);
            playButton.setVisibility(showButtons ? View.VISIBLE : View.INVISIBLE);
        }
        if (shuffleButton != null) {
            Drawable shuffleDrawable = new AvatarDrawable.IconDrawableBuilder(getContext())
                    .text("\ue931")
                    .solidColor(Color.WHITE)
                    .textSizeDp(24f)
                    .typeface(Typeface.createFromAsset(getContext().getAssets(), FontPaths.getFontPath()))
                    .build3();
            shuffleButton.setImageDrawable(shuffleDrawable);
            shuffleButton.setVisibility(showButtons ? View.VISIBLE : View.INVISIBLE);
        }
        if (repeatButton != null) {
            // A false return leaves the repeat button's visibility unchanged and logs the failure.
            boolean ret = RepeatButtons.styleRepeatButton(SoundTuneServiceClient.getInstance().getRepeatMode(), repeatButton, getContext());
            if (ret) {
                repeatButton.setVisibility(showButtons ? View.VISIBLE : View.INVISIBLE);
            } else {
                Logger2.error(TAG, "Failed Create RepeatButton");
            }
        }
    }

    /**
     * Serializes reload starts on this fragment's monitor. The loads complete asynchronously, so
     * only the call that starts them is guarded.
     */
    private void reloadLibrary() {
        synchronized (this) {
            loadItems();
        }
    }

    /**
     * Starts the asynchronous load that matches libraryType; an unknown type loads nothing. When a
     * callback receives a cursor, it toggles the empty text and hides the spinner. If the cursor
     * has rows, it replaces the adapter with one built from the cursor and its section titles,
     * bound to itemClickListener.
     */
    private void loadItems() {
        switch (libraryType) {
            case R.string.library_playlists:
                MusicLibrary.getInstance().loadPlaylistsAsync(new PlaylistLoadListener() {
                    // カーソルでのデータ取得時
                    @Override
                    public void onPlaylistsLoaded(@Nullable PlaylistCursor cursor, @Nullable SparseArray<String> sections) {
                        if (cursor != null) {
                            // An empty cursor shows the empty text. Because moveToFirst then
                            // fails, the previous adapter, if any, stays attached.
                            showEmptyState(cursor.getCount() == 0);
                            if (cursor.moveToFirst()) {
                                // このフラグメントのライブラリタイプに応じてアダプターを変更
                                LibraryBrowserAdapter.LibraryItems items = new LibraryBrowserAdapter.LibraryItems(libraryType, cursor);
                                if (recyclerView != null) {
                                    recyclerView.setAdapter(new LibraryBrowserAdapter(libraryType, items.items, sections, itemClickListener));
                                }
                                tracks = null;
                            }
                        }
                    }

                    // ランタイムでの（リストの）取得時
                    @Override
                    public void onPlaylistItemsLoaded(@Nullable ArrayList<PlaylistLoader.MediaItem> entries) {
                        // The entry-list path always hides the empty text, even for an empty list.
                        // It uses an empty section map, which matches onViewsReady skipping
                        // section headers for playlists.
                        showEmptyState(false);
                        if (entries != null) {
                            // このフラグメントのライブラリタイプに応じてアダプターを変更
                            LibraryBrowserAdapter.LibraryItems items = new LibraryBrowserAdapter.LibraryItems(entries);
                            if (recyclerView != null) {
                                recyclerView.setAdapter(new LibraryBrowserAdapter(libraryType, items.items, new SparseArray<String>(), itemClickListener));
                            }
                            tracks = null;
                        }
                    }
                });
                break;
            case R.string.library_songs:
                MusicLibrary.getInstance().loadSongsAsync(new SongListLoadListener() {
                    @Override
                    public void onSongListLoaded(@Nullable SongItemCursor cursor, @Nullable SparseArray<String> sections, @Nullable ArrayList<Track> tracks) {
                        if (cursor != null) {
                            showEmptyState(cursor.getCount() == 0);
                            if (cursor.moveToFirst()) {
                                // このフラグメントのライブラリタイプに応じてアダプターを変更
                                LibraryBrowserAdapter.LibraryItems items = new LibraryBrowserAdapter.LibraryItems(libraryType, cursor);
                                if (recyclerView != null) {
                                    recyclerView.setAdapter(new LibraryBrowserAdapter(libraryType, items.items, sections, itemClickListener));
                                }
                                // Keeps the callback's track list for play, shuffle and song
                                // clicks. The outer field is named explicitly because the callback
                                // parameter shadows it.
                                LibraryBrowserFragment.this.tracks = tracks;
                            }
                        }
                    }
                });
                break;
            case R.string.library_artists:
                MusicLibrary.getInstance().loadArtistsAsync(new ArtistLoadListener() {
                    @Override
                    public void onArtistsLoaded(@Nullable ArtistCursor cursor, @Nullable SparseArray<String> sections) {
                        if (cursor != null) {
                            showEmptyState(cursor.getCount() == 0);
                            if (cursor.moveToFirst()) {
                                // このフラグメントのライブラリタイプに応じてアダプターを変更
                                LibraryBrowserAdapter.LibraryItems items = new LibraryBrowserAdapter.LibraryItems(libraryType, cursor);
                                if (recyclerView != null) {
                                    recyclerView.setAdapter(new LibraryBrowserAdapter(libraryType, items.items, sections, itemClickListener));
                                }
                                tracks = null;
                            }
                        }
                    }
                });
                break;
            case R.string.library_albums:
                MusicLibrary.getInstance().loadAlbumsAsync(new AlbumLoadListener() {
                    @Override
                    public void onAlbumsLoaded(@Nullable AlbumCursor cursor, @Nullable SparseArray<String> sections) {
                        if (cursor != null) {
                            showEmptyState(cursor.getCount() == 0);
                            if (cursor.moveToFirst()) {
                                // このフラグメントのライブラリタイプに応じてアダプターを変更
                                LibraryBrowserAdapter.LibraryItems items = new LibraryBrowserAdapter.LibraryItems(libraryType, cursor);
                                if (recyclerView != null) {
                                    recyclerView.setAdapter(new LibraryBrowserAdapter(libraryType, items.items, sections, itemClickListener));
                                }
                            }
                        }
                    }
                });
                // This runs as soon as the album load is started, not inside its callback, so
                // tracks stays null for albums. The play buttons then go through
                // loadTracksAndPlay.
                tracks = null;
                break;
            // Artist-detail mode loads the albums of artist itemId, and its callback also supplies
            // that artist's tracks.
            case 0:
                MusicLibrary.getInstance().loadAlbumsOfArtistAsync(itemId, new AlbumDetailListener() {
                    @Override
                    public void onAlbumDetailsLoaded(@Nullable AlbumDetailCursor cursor, @Nullable SparseArray<String> sections, @Nullable ArrayList<Track> tracks) {
                        if (cursor != null) {
                            showEmptyState(cursor.getCount() == 0);
                            if (cursor.moveToFirst()) {
                                // このフラグメントのライブラリタイプに応じてアダプターを変更
                                LibraryBrowserAdapter.LibraryItems items = new LibraryBrowserAdapter.LibraryItems(libraryType, cursor);
                                if (recyclerView != null) {
                                    recyclerView.setAdapter(new LibraryBrowserAdapter(libraryType, items.items, sections, itemClickListener));
                                }
                                LibraryBrowserFragment.this.tracks = tracks;
                            }
                        }
                    }
                });
                break;
        }
    }

    @Click(R.id.repeatButton)
    void toggleRepeat() {
        // Cycles the repeat mode OFF → ALL → ONE → OFF, writes the new mode to the service and
        // restyles the button. Any other mode changes nothing, and because ret stays false it is
        // logged as a failure.
        RepeatMode repeatMode;
        boolean ret = false;

        switch (SoundTuneServiceClient.getInstance().getRepeatMode()) {
            case OFF:
                repeatMode = RepeatMode.ALL;
                SoundTuneServiceClient.getInstance().setRepeatMode(repeatMode);
                ret = RepeatButtons.styleRepeatButton(repeatMode, repeatButton, getContext());
                break;
            case ONE:
                repeatMode = RepeatMode.OFF;
                SoundTuneServiceClient.getInstance().setRepeatMode(repeatMode);
                ret = RepeatButtons.styleRepeatButton(repeatMode, repeatButton, getContext());
                break;
            case ALL:
                repeatMode = RepeatMode.ONE;
                SoundTuneServiceClient.getInstance().setRepeatMode(repeatMode);
                ret = RepeatButtons.styleRepeatButton(repeatMode, repeatButton, getContext());
                break;
            default:
                break;
        }

        if (ret == false) {
            Logger2.error(TAG, "Failed Create RepeatButton");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof LibraryBrowserListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement IFragmentTransitionListener");
        }
        activityListener = (LibraryBrowserListener) context;
        final Fragment parentFragment = getParentFragment();
        if (!(parentFragment instanceof LibraryBrowserListener)) {
            throw new RuntimeException(parentFragment.toString()
                    + " must implement IFragmentTransitionListener");
        }
        parentListener = (LibraryBrowserListener) parentFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Holds back the enter transition until the first global layout in onViewsReady calls
        // startPostponedEnterTransition.
        postponeEnterTransition();
        return null;
    }

    // フラグメントがビューを破棄した際の呼び出し
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // offsetListener is added in onViewsReady and removed here, so it stops updating views
        // that belong to the destroyed hierarchy.
        appBarLayout.removeOnOffsetChangedListener(offsetListener);
    }

    // フラグメントがデタッチされた際の呼び出し
    @Override
    public void onDetach() {
        super.onDetach();
        activityListener = null;
        parentListener = null;

        // Drops any pending refresh so that handleMediaLibraryChange cannot run after detach.
        cancelRefresh();

        Activity activity = getActivity();
        // Pairs with the registration in onViewsReady.
        activity.getContentResolver().unregisterContentObserver(mediaObserver);
    }

    // フラグメントがレジュームされた際の呼び出し
    @Override
    public void onResume() {
        super.onResume();

        // Analytics 画面トラッキング送信
        AnalyticsReporter.ScreenName type = AnalyticsReporter.ScreenName.library_root;
        // Maps libraryType to an analytics screen name. Any unmatched type is reported as
        // library_root.
        switch (libraryType) {
            case R.string.library_albums:
                type = AnalyticsReporter.ScreenName.library_album;
                break;
            case R.string.library_artists:
                type = AnalyticsReporter.ScreenName.library_artist;
                break;
            case R.string.library_playlists:
                type = AnalyticsReporter.ScreenName.library_playlist;
                break;
            case R.string.library_songs:
                type = AnalyticsReporter.ScreenName.library_songs;
                break;
            case 0:
                type = AnalyticsReporter.ScreenName.library_artist_album;
                break;
        }
        AnalyticsReporter.getInstance().reportScreen(type);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Refreshes recyclerState from the live layout manager so it reflects the current scroll
        // position when state is saved.
        saveScrollState();
    }

    /**
     * Posts the refresh only if none is pending. Later changes inside the window are absorbed, and
     * the delay is counted from the first change, not the last.
     */
    private void scheduleRefresh() {
        if (!refreshPending) {
            refreshPending = true;
            mainHandler.postDelayed(mediaRefreshTask, refreshDelayMs);
        }
    }

    /**
     * Removes the posted task and clears the flag, so the next change can schedule again. It does
     * nothing when no refresh is pending.
     */
    private void cancelRefresh() {
        if (refreshPending) {
            try {
                mainHandler.removeCallbacks(mediaRefreshTask);
                refreshPending = false;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reloads only when the newest added entry differs from the timestamp and position pair stored
     * in App. For example, with the stored pair (100, 5), a newest entry of (100, 5) is ignored,
     * while (120, 6) is stored and triggers a reload. A stored -1 means nothing has been recorded
     * yet, so the next entry always reloads. The pair is static, so every instance shares it.
     */
    private void handleMediaLibraryChange() {
        final QueueEntry newer = MusicLibrary.getInstance().getLatestAdded();

        if (newer != null) {
            if (App.lastTimestamp != -1L && App.lastPosition != -1
                    && newer.timestamp == App.lastTimestamp && newer.position == App.lastPosition) {
                Logger2.debug(TAG, "_handleMediaLibraryChange: ingore...");
                return;
            }

            Logger2.debug(TAG, "_handleMediaLibraryChange: data -> " + newer.timestamp + ", size -> " + newer.position);
            App.lastTimestamp = newer.timestamp;
            App.lastPosition = newer.position;

            reloadLibrary();
        } else {
            Logger2.debug(TAG, "_handleMediaLibraryChange: TrackAndInfo is null");
        }
    }

    @OptionsItem(android.R.id.home)
    void onHomeMenuClick(MenuItem item) {
        Logger2.debug(TAG, "onHomeMenuClick: 1");
        if (activityListener != null) {
            // 一度しか呼ばれないようにする（連打による複数発行を防ぐ）
            if (homeClicked == false) {
                homeClicked = true;
                Logger2.debug(TAG, "onHomeMenuClick: 2");
                activityListener.onNavigationRequested();
            }
        }
    }

    @Click(R.id.shuffleButton)
    void onShuffleClick() {
        // Analytics アクション送信
        AnalyticsReporter.getInstance()
                .reportPlayOperation(AnalyticsReporter.PlayOperation.shuffle_all);

        // Same path as play-all, but with shuffle turned on in the service before the list is
        // handed over.
        final ToggleState shuffle = ToggleState.ON;
        playTracks(shuffle);
    }

    @Click(R.id.playButton)
    void onPlayAllClick() {
        // Analytics アクション送信
        AnalyticsReporter.getInstance()
                .reportPlayOperation(AnalyticsReporter.PlayOperation.play_all);

        playAll();
    }

    /**
     * Loads every album song, stores it in tracks, then calls playTracks with the same mode. With
     * tracks now set, the queue goes straight to the service. A null result leaves tracks null,
     * and nothing plays.
     */
    private void loadTracksAndPlay(@NonNull final ToggleState mode) {
        MusicLibrary.getInstance().loadAllAlbumSongsAsync(new ItemsLoadListener() {
            @Override
            public void onItemsLoaded(@Nullable ArrayList<Track> tracks) {
                LibraryBrowserFragment.this.tracks = tracks;
                if (tracks != null) {
                    playTracks(mode);
                }
            }
        });
    }

    @AfterViews
    void onViewsReady() {
        // Needed for the home item to reach onHomeMenuClick.
        setHasOptionsMenu(true);

        // A library type of 0 means the view shows the albums of the artist given by itemId. For
        // any other type, the type is itself the string resource used as the title.
        if (libraryType == 0) {
            final String albumTitle = MusicLibrary.getInstance().getArtistName(itemId);
            if (albumTitle != null) {
                setTitle(albumTitle);
            } else {
                setTitle("");
            }
        } else {
            // Valid only because every non-zero libraryType is a string resource id.
            setTitle(getString(libraryType));
        }

        // setTitle above does nothing when activityListener is null, so the title and toolbar
        // depend on onAttach having run.
        updateControls();

        Activity activity = getActivity();
        // The observer watches the external audio table and its descendants. Any earlier
        // registration is dropped before registering again, and it is unregistered in onDetach.
        activity.getContentResolver().unregisterContentObserver(mediaObserver);
        // The second argument true makes the observer fire for URIs below the external audio table
        // as well.
        activity.getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);

        // Everything below, including the app bar setup, runs only when the RecyclerView is bound.
        // The layout manager is installed before loadItems, so scroll saving and restoring always
        // find one.
        if (recyclerView != null) {
            final Context context = recyclerView.getContext();
            if (spanCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
            }

            // 再読み込み
            cancelRefresh();

            this.loadItems();

            // Playlists get no section headers and no fast scroller. The other types pass the same
            // section-height dimension to the decoration and to the scroller.
            if (libraryType != R.string.library_playlists) {
                final SectionDecoration decoration =
                        new SectionDecoration(R.layout.fragment_library_browser_section,
                                getResources().getDimensionPixelSize(R.dimen.fragment_library_browser_section_height),
                                true);
                decoration.attachTo(recyclerView);

                fastScroller.setRecyclerView(recyclerView, getResources().getDimensionPixelSize(R.dimen.fragment_library_browser_section_height));
                fastScroller.inflateViews(R.layout.widget_fast_scroller, R.id.fastScrollerBubble, R.id.fastScrollerHandle);
                // Starting a drag on the scroller collapses the app bar through scrollListener.
                fastScroller.setOnTouchListener(scrollListener);
            }

            // レコードのレイアウトが完了した際の呼び出し
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // RecyclerView が null の場合は何もしない
                    if (recyclerView == null)
                        return;

                    // グローバルレイアウトが変更されたことの通知を削除
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (recyclerState == null) {
                        recyclerView.scrollToPosition(0);
                    } else {
                        restoreScrollState();
                    }
                    startPostponedEnterTransition();
                }
            });
            // Restores the saved expanded state. The listener added next keeps isAppBarExpanded
            // and the title alphas in step with later offsets.
            appBarLayout.setExpanded(isAppBarExpanded);
            appBarLayout.addOnOffsetChangedListener(offsetListener);
        }
    }

    // 再生すべき先頭トラックの指定
    private void playTrackAt(@NonNull final ToggleState mode, int pos) {
        if (tracks != null) {
            SoundTuneServiceClient.getInstance().setToggleState(mode);
            SoundTuneServiceClient.getInstance().onItemsChanged(tracks, pos);
        }
    }

    // 再生すべきトラックの指定
    private void playTracks(@NonNull final ToggleState mode) {
        // Hands the whole list to the service with the given shuffle state. When tracks is null,
        // only the albums view recovers by loading its tracks first; every other view does
        // nothing.
        if (tracks != null) {
            SoundTuneServiceClient.getInstance().setToggleState(mode);
            SoundTuneServiceClient.getInstance().onListReplaced(tracks);
        } else if (libraryType == R.string.library_albums) {
            this.loadTracksAndPlay(mode);
        }
    }

    /**
     * Writes the same text to the collapsed and expanded title views, whose visibility
     * offsetListener controls through their alpha. The whole method, including toolbar setup, is
     * skipped when no activity listener is attached.
     */
    private void setTitle(String title) {
        if (activityListener == null)
            return;

        if (titleText != null) {
            titleText.setText(title);
        }
        if (bigTitleText != null) {
            bigTitleText.setText(title);
        }
        activityListener.configureToolbar(toolbar, null, true);
    }

    /**
     * Click handler given to every adapter. The songs view plays from the clicked index. Every
     * other type notifies the parent and then the activity, passing this fragment's libraryType
     * rather than the itemType argument, and saves the scroll position for when the user comes
     * back.
     */
    private final LibraryBrowserListener itemClickListener = new LibraryBrowserListener() {
        @Override
        public void onItemClick(int itemType, long itemId, String itemKey, View[] sharedElements) {
            switch (libraryType) {
                case R.string.library_songs:
                    AnalyticsReporter.getInstance()
                            .reportPlayOperation(AnalyticsReporter.PlayOperation.play_song);
                    playTrackAt(ToggleState.OFF, (int) itemId);
                    break;
                default:
                    // 次の画面へ移る前にスクローラーを隠す
                    fastScroller.setVisibility(View.GONE);
                    if(parentListener != null) {
                      parentListener.onItemClick(libraryType, itemId, itemKey, sharedElements);
                    }
                    if (activityListener != null) {
                        activityListener.onItemClick(libraryType, itemId, itemKey, sharedElements);
                    }
                    saveScrollState();
                    break;
            }
        }

        @Override
        public void onNavigationRequested() {
        }

        @Override
        public void configureToolbar(Toolbar toolbar, String title, boolean isShown) {
        }
    };

    /**
     * Runs on the main looper. It clears refreshPending after the check, so a later change can
     * schedule a new run.
     */
    class MediaRefreshTask implements Runnable {
        @Override
        public void run() {
            Logger2.debug(TAG, "_handleMediaLibraryChange:");
            handleMediaLibraryChange();
            refreshPending = false;
        }
    }

    /**
     * Both the empty and non-empty cases hide the spinner, because any load result ends the wait.
     */
    private void showEmptyState(boolean isShown) {
        if (emptyTextView != null) {
            emptyTextView.setVisibility(isShown ? View.VISIBLE : View.INVISIBLE);
        }
        if (progressWait != null) {
            progressWait.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Collapses the app bar with animation when fast scrolling begins, but only if the bar is
     * currently counted as expanded.
     */
    private final FastScroller.ScrubListener scrollListener =
            new FastScroller.ScrubListener() {
                @Override
                public void onScrubStart() {
                    if (isAppBarExpanded) {
                        appBarLayout.setExpanded(false, true);
                    }
                }
            };

    private AppBarLayout.OnOffsetChangedListener offsetListener =
            new AppBarLayout.OnOffsetChangedListener() {
                // ステート変化コールバック
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // ビューのアルファ値をオフセットに応じて変更
                    float progress = (float) verticalOffset / appBarLayout.getTotalScrollRange() + 1;

                    // Only a fully collapsed bar, where progress is exactly 0, counts as not
                    // expanded. The small title fades in as the large one fades out.
                    isAppBarExpanded = (progress != 0);
                    titleText.setAlpha(1 - progress);
                    bigTitleText.setAlpha(progress);
                }
            };
}
