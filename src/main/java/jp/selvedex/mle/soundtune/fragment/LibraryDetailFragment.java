/*
 * Shows the songs of one album or one playlist under a collapsing header, and sends play, shuffle
 * and repeat commands to the playback service client. Fragment arguments choose the source:
 * viewType picks album or playlist, and itemId or playlistPath names the item. After the views are
 * bound, setUpViews fills the header through updateHeader and starts an asynchronous load in
 * loadSongs. Each load callback installs a new adapter and stores the loaded tracks in songs,
 * which the play, shuffle and item-click handlers read; none of them do anything until a load has
 * delivered a list. The app bar offset listener cross-fades the title panel against the header
 * panel and keeps expanded current, which is saved across instance state and reapplied on the next
 * setUpViews.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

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
import jp.selvedex.mle.soundtune.convert.DrawableUtils;
import jp.selvedex.mle.soundtune.fonts.FontPaths;
import jp.selvedex.mle.soundtune.library.AlbumSummaryCursor;
import jp.selvedex.mle.soundtune.library.ArtworkManager;
import jp.selvedex.mle.soundtune.library.MusicLibrary;
import jp.selvedex.mle.soundtune.library.SongCursor;
import jp.selvedex.mle.soundtune.library.SongLoadListener;
import jp.selvedex.mle.soundtune.library.TrackCursor;
import jp.selvedex.mle.soundtune.library.TrackLoadListener;
import jp.selvedex.mle.soundtune.model.RepeatMode;
import jp.selvedex.mle.soundtune.model.ToggleState;
import jp.selvedex.mle.soundtune.model.media.Track;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.widget.AvatarDrawable;
import jp.selvedex.mle.soundtune.widget.RepeatButtons;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

/**
 * 統合ライブラリブラウザー用のFragmentクラス
 *
 */
@EFragment(R.layout.fragment_library_detail)
public class LibraryDetailFragment extends Fragment {

  /** Logging **/
  private static String logTag = "SoundTune[" + LibraryDetailFragment.class.getSimpleName() + "]";


  /**
   * Compared against R.string.view_title_album and R.string.view_title_playlist; any other value
   * loads no songs, fills no header text and reports the library_root screen.
   */
  @FragmentArg
  int viewType;

  @FragmentArg
  String title;

  /**
   * Album id for albums, and playlist id for playlists on API levels below S; on S and later
   * playlists are found by playlistPath instead.
   */
  @FragmentArg
  long itemId;

  /**
   * Read only on API S and later, where its last path segment without ".m3u" becomes the header
   * title and the whole path is passed to searchSongs.
   */
  @FragmentArg
  String playlistPath;

  /**
   * Applied only when it has exactly three entries, to the album image, content text and detail
   * text in that order, so shared element transitions can match them.
   */
  @FragmentArg
  String[] transitionNames;

  /* Views */
  @ViewById(R.id.appBarLayout)
  AppBarLayout appBarLayout;

  @ViewById(R.id.headerImage)
  ImageView headerImage;

  @ViewById(R.id.toolbar)
  Toolbar toolbar;

  @ViewById(R.id.titlePanel)
  View titlePanel;

  @ViewById(R.id.titleText)
  TextView titleText;

  @ViewById(R.id.subTitleText)
  TextView subTitleText;
  
  @ViewById(R.id.headerPanel)
  View headerPanel;

  @ViewById(R.id.imageView)
  ImageView albumImage;

  @ViewById(R.id.contentText)
  TextView contentText;

  @ViewById(R.id.detailText)
  TextView detailText;

  @ViewById(R.id.playButton)
  FloatingActionButton playButton;

  @ViewById(R.id.shuffleButton)
  FloatingActionButton shuffleButton;

  @ViewById(R.id.repeatButton)
  FloatingActionButton repeatButton;

  @ViewById(R.id.libraryDetailRecyclerView)
  RecyclerView recyclerView;

  /**
   * Saved and restored by the annotation framework, so a collapsed header stays collapsed after
   * recreation.
   */
  @InstanceState
  boolean expanded = true;

  /**
   * Required in onAttach from the parent fragment and cleared in onDetach.
   */
  private LibraryBrowserListener parentListener;
  /**
   * The hosting activity, required in onAttach; setTitle and onHomeSelected check it for null
   * because it is cleared in onDetach.
   */
  private LibraryBrowserListener hostListener;
  /**
   * Only read in this class, so it stays 1 and the list always gets a LinearLayoutManager.
   */
  private int spanCount = 1;
  /**
   * Null until a load callback delivers tracks; its order must match the adapter rows because item
   * clicks index into it.
   */
  private ArrayList<Track> songs = null;

  /**
   * Passed to every adapter this fragment creates; toolbar and navigation requests from rows are
   * ignored here.
   */
  private LibraryBrowserListener itemListener = new LibraryBrowserListener() {
    @Override
    public void configureToolbar(Toolbar toolbar, String title, boolean backwardFlow) {
      // no-op
    }

    @Override
    public void onNavigationRequested() {
      // no-op
    }

    @Override
    public void onItemClick(int viewType, long id, String name, View[] sharedViews) {
      AnalyticsReporter.getInstance().reportPlayOperation(AnalyticsReporter.PlayOperation.play_song);
      // The id reported by the adapter is used as a position in songs, so it must be a row index
      // rather than a media id.
      playSongAt(((int) id));
    }
  };

  /** オフセットの移動の際のリスナー */
  private AppBarLayout.OnOffsetChangedListener offsetListener
      = new AppBarLayout.OnOffsetChangedListener() {
    @Override
    public void onOffsetChanged(AppBarLayout appbar, int verticalOffset) {
      // verticalOffset runs from 0 when fully expanded to minus the total scroll range when
      // collapsed, so offset runs from 1 down to 0; with a range of 300 and an offset of -150 it
      // is 0.5 and both panels are half transparent.
      float offset = (float) verticalOffset / appbar.getTotalScrollRange() + 1;
      // Only a fully collapsed bar counts as not expanded; any partial position is saved as
      // expanded.
      expanded = (offset != 0);
      titlePanel.setAlpha(1 - offset);
      headerPanel.setAlpha(offset);
    }
  };

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The activity must implement the browser listener, or attaching fails at once with a
    // RuntimeException.
    if (!(context instanceof LibraryBrowserListener)) {
      throw new RuntimeException(context.toString() +
          " must implement IFragmentTransitionListener");
    }
    hostListener = (LibraryBrowserListener) context;

    Fragment fragment = getParentFragment();
    // The parent fragment must also implement it; this fragment is meant to be nested inside one.
    if (!(fragment instanceof LibraryBrowserListener)) {
      throw new RuntimeException(fragment.toString() +
          " must implement IFragmentTransitionListener");
    }
    parentListener = (LibraryBrowserListener) fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The move transition animates the shared views named through transitionNames into place.
    setSharedElementEnterTransition(
        TransitionInflater.from(getContext()).inflateTransition(android.R.transition.move));
  }

  /**
   * 再生ボタン押下時の処理
   */
  @Click(R.id.playButton)
  void onPlayButtonClick() {
    AnalyticsReporter.getInstance().reportPlayOperation(AnalyticsReporter.PlayOperation.play_all);
    playAllSongs();
  }

  /**
   * シャッフルボタン押下時の処理
   */
  @Click(R.id.shuffleButton)
  void onShuffleButtonClick() {
    AnalyticsReporter.getInstance().reportPlayOperation(AnalyticsReporter.PlayOperation.shuffle_all);
    shuffleAllSongs();
  }

  /**
   * 全曲再生
   */
  private void playAllSongs() {
    // Does nothing before a load has filled songs; plays the list with the toggle OFF, where
    // shuffleAllSongs sets it ON.
    if (songs != null) {
      SoundTuneServiceClient.getInstance().setToggleState(ToggleState.OFF);
      SoundTuneServiceClient.getInstance().onListReplaced(songs);
    }
  }

  /**
   * 全曲シャッフル再生
   */
  private void shuffleAllSongs() {
    if (songs != null) {
      SoundTuneServiceClient.getInstance().setToggleState(ToggleState.ON);
      SoundTuneServiceClient.getInstance().onListReplaced(songs);
    }
  }

  /**
   * ヘッダーの表示を行う
   */
  private void updateHeader() {
    // Two blur radii: one for real artwork, one for the placeholder drawable already in
    // headerImage.
    int noArtworkRadius = DrawableUtils.getResourceFloat(getContext(), R.dimen.library_no_artwork_blur_radius);
    int radius = DrawableUtils.getResourceFloat(getContext(), R.dimen.library_artwork_blur_radius);
    long id = itemId;
    Bitmap bitmap = null;
    Drawable drawable = null;
    if (viewType == R.string.view_title_album) {
      bitmap = ArtworkManager.loadArtwork(id, 200);
      // With artwork, the album image shows the plain bitmap and the header gets an effect-applied
      // copy; without it, the effect is applied to the header's current drawable instead.
      if (bitmap != null && albumImage != null) {
        drawable = DrawableUtils.applyEffectToBitmap(getContext(), bitmap, radius);
        albumImage.setImageBitmap(bitmap);
      } else if (headerImage != null) {
        drawable = DrawableUtils.applyEffectToDrawable(getContext(),
            headerImage.getDrawable(), noArtworkRadius);
      }
      AlbumSummaryCursor cursor = MusicLibrary.getInstance().getAlbum(id);
      // Header text is filled only when the cursor has a row; the cursor is closed below whether
      // or not it did.
      if (cursor != null && cursor.moveToFirst()) {
        if (headerPanel != null) {
          TextView view = headerPanel.findViewById(R.id.contentText);
          String album = cursor.getAlbum();
          // Null album or artist names become empty strings so the views are cleared rather than
          // left with layout text.
          if (album == null) {
            album = "";
          }
          if (view != null) {
            view.setText(album);
          }
          if (titleText != null)
            titleText.setText(album);
          String artist = cursor.getArtist();
          view = headerPanel.findViewById(R.id.detailText);
          if (artist == null) {
            artist = "";
          }
          if (view != null) {
            view.setText(artist);
          }
          if (subTitleText != null)
            subTitleText.setText(artist);

          // For 1 the text is "1 Song", for 12 "12 Songs", and for 0 it stays empty; the album
          // load callback later appends the total duration to it.
          long count = cursor.getSongCount();
          String trackString = "";
          if (count > 0) {
            if (count == 1) {
              trackString = count + " Song";
            } else {
              trackString = count + " Songs";
            }
          }
          view = headerPanel.findViewById(R.id.moreDetailText);
          if (view != null)
            view.setText(trackString);
        }
      }
      if (cursor != null) {
        cursor.close();
      }
    } else if (viewType == R.string.view_title_playlist) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if ( !playlistPath.isEmpty() ) {
          String title = null;
          // For "/music/Road Trip.m3u" the last part is "Road Trip.m3u" and the title becomes
          // "Road Trip"; a path made only of slashes splits into no parts and returns before the
          // artwork and buttons below are set.
          String[] splits = playlistPath.split("/");
          if (splits.length == 0)
            return;
          title = splits[splits.length-1].replace(".m3u", "");
          TextView view = headerPanel.findViewById(R.id.contentText);
          if ( title == null )
            title = "";
          if ( view != null ) {
            view.setText(title);
          }
        }
      } else {
        // On older API levels the header artwork is looked up through getAlbumIdOfSong with
        // itemId, and the title comes from getPlaylistName.
        bitmap = ArtworkManager.loadArtwork(MusicLibrary.getInstance().getAlbumIdOfSong(id), 200);
        if (bitmap != null && albumImage != null) {
          drawable = DrawableUtils.applyEffectToBitmap(getContext(), bitmap, radius);
          albumImage.setImageBitmap(bitmap);
        } else if (headerImage != null) {
          drawable = DrawableUtils.applyEffectToDrawable(getContext(),
              headerImage.getDrawable(), noArtworkRadius);
        }
        if (headerPanel != null) {
          String artist = MusicLibrary.getInstance().getPlaylistName(id);
          TextView view = headerPanel.findViewById(R.id.contentText);
          if (artist == null) {
            artist = "";
          }
          if (view != null) {
            view.setText(artist);
          }
          if (titleText != null)
            titleText.setText(artist);
        }
      }
      // Playlists leave moreDetailText empty; their song count and duration go to detailText
      // through updateSongList.
      if (headerPanel != null) {
        TextView view = headerPanel.findViewById(R.id.moreDetailText);
        if (view != null)
          view.setText("");
      }
    }

    // The header keeps its current image unless an effect drawable was produced above.
    if (drawable != null) {
      if (headerImage != null) {
        headerImage.setImageDrawable(drawable);
      }
    }

    if (playButton != null) {
      AvatarDrawable.IconDrawableBuilder builder = new AvatarDrawable.IconDrawableBuilder(getContext());
      // Each icon is a single glyph drawn in white at 24dp from the font asset that FontPaths
      // points to.
      playButton.setImageDrawable(builder.text("\ue900").solidColor(0xFFFFFFFF).textSizeDp(24.0f)
          .typeface(Typeface.createFromAsset(getContext().getAssets(), FontPaths.getFontPath())).build3());
    }
    if (shuffleButton != null) {
      AvatarDrawable.IconDrawableBuilder builder = new AvatarDrawable.IconDrawableBuilder(getContext());
      shuffleButton.setImageDrawable(builder.text("\ue931").solidColor(0xFFFFFFFF).textSizeDp(24.0f)
          .typeface(Typeface.createFromAsset(getContext().getAssets(), FontPaths.getFontPath())).build3());
    }
    if (repeatButton != null) {
      // The button reflects the service's current repeat mode; a styling failure is only logged.
      RepeatMode mode = SoundTuneServiceClient.getInstance().getRepeatMode();
      boolean success = RepeatButtons.styleRepeatButton(mode, repeatButton, getContext());
      if ( !success )
        Logger2.error(logTag, "Failed Create RepeatButton");
    }
  }

  /**
   * リピートボタンを押下した際の処理
   * リピートモードを変更し、ボタンの画像を切り替える
   */
  @Click(R.id.repeatButton)
  void onRepeatButtonClick() {
    boolean success = false;
    // Cycles OFF to ALL to ONE and back to OFF; the service mode is set first and the button is
    // then restyled for that same mode.
    switch ( SoundTuneServiceClient.getInstance().getRepeatMode() ) {
      case OFF:
        SoundTuneServiceClient.getInstance().setRepeatMode(RepeatMode.ALL);
        success = RepeatButtons.styleRepeatButton(RepeatMode.ALL, repeatButton, getContext());
        break;
      case ALL:
        SoundTuneServiceClient.getInstance().setRepeatMode(RepeatMode.ONE);
        success = RepeatButtons.styleRepeatButton(RepeatMode.ONE, repeatButton, getContext());
        break;
      case ONE:
        SoundTuneServiceClient.getInstance().setRepeatMode(RepeatMode.OFF);
        success = RepeatButtons.styleRepeatButton(RepeatMode.OFF, repeatButton, getContext());
        break;
    }
    if ( !success )
      Logger2.error(logTag, "Failed Create RepeatButton");
  }

  @Override
  public void onResume() {
    super.onResume();

    // スクリーン情報のアナリティクス送信
    AnalyticsReporter.ScreenName screenName = AnalyticsReporter.ScreenName.library_root;
    // Any view type other than album or playlist keeps the library_root screen name.
    switch (viewType) {
      // アルバムの場合
      case R.string.view_title_album:
        screenName = AnalyticsReporter.ScreenName.library_album_songs;
        break;
      // プレイリストの場合
      case R.string.view_title_playlist:
        screenName = AnalyticsReporter.ScreenName.library_playlist_songs;
        break;
    }
    AnalyticsReporter.getInstance().reportScreen(screenName);
  }

  @AfterViews
  void setUpViews() {
    setHasOptionsMenu(true); // FragmentのonCreateOptionsMenu有効化
    // Runs before updateHeader, so titleText still holds its layout text here; this mainly has the
    // host configure the toolbar, and updateHeader overwrites the title for albums.
    setTitle((String) titleText.getText());
    updateHeader();

    // 画像のTransition用の名前設定
    if (transitionNames != null && transitionNames.length == 3) {
      albumImage.setTransitionName(transitionNames[0]);
      contentText.setTransitionName(transitionNames[1]);
      detailText.setTransitionName(transitionNames[2]);
    }

    if (recyclerView != null) {
      Context context = recyclerView.getContext();
      if (spanCount <= 1) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
      } else {
        recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
      }
      // Only starts the asynchronous load; its callbacks install a filled adapter, while the empty
      // adapter below gives the list something to lay out until then.
      loadSongs();

      // LayoutManagerやAdapterの設定後、ViewがLayoutされるのを待ってadapterをnotify
      recyclerView.setAdapter(new LibraryBrowserAdapter2(viewType, new ArrayList<>(), itemListener));
      // A one-shot listener: it removes itself on the first layout pass and then refreshes the
      // adapter; the null check covers a view already torn down.
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
          new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
              if(recyclerView == null)
                return;
              recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
              recyclerView.getAdapter().notifyDataSetChanged();
            }
          });
    }

    // Reapplies the saved collapse state before the listener starts tracking new offsets.
    appBarLayout.setExpanded(expanded);
    appBarLayout.addOnOffsetChangedListener(offsetListener);
  }

  /**
   * 曲データの読み込み
   */
  private Cursor loadSongs() {
    getActivity().getContentResolver();
    // アルバムの場合
    if (viewType == R.string.view_title_album) {
      MusicLibrary.getInstance().loadAlbumTracksAsync(itemId, new TrackLoadListener() {
        @Override
        public void onTracksLoaded(TrackCursor cursor, ArrayList<Track> tracks) {
          // An empty or missing cursor leaves the list, songs and header untouched.
          if( cursor != null && cursor.moveToFirst() ) {
            LibraryBrowserAdapter2.ItemList itemList = new LibraryBrowserAdapter2.ItemList(viewType, cursor);
            RecyclerView recyclerView1 = recyclerView;
            if (recyclerView1 != null) {
              recyclerView1.setAdapter(new LibraryBrowserAdapter2(viewType, itemList.items, itemListener));
            }
            // Stores the tracks and appends the total, divided by 1000 before formatting, to the
            // song count, giving text such as "12 Songs , " followed by the formatted duration.
            songs = tracks;
            long duration = ArtworkManager.totalDuration(songs);
            if (duration > 0) {
              View view = headerPanel;
              if (view != null) {
                TextView detailView = view.findViewById(R.id.moreDetailText);
                if (detailView != null) {
                  String text = detailView.getText().toString();
                  detailView.setText(text + " , " + ArtworkManager.formatDuration(duration / 1000));
                }
              }
            }
          }
        }
      });
    // プレイリストの場合
    } else if (viewType == R.string.view_title_playlist) {
      // Handles two delivery paths: a cursor of songs, or a plain track list that also supplies
      // the header artwork.
      SongLoadListener listener = new SongLoadListener() {
        @Override
        public void onSongsLoaded(SongCursor cursor, ArrayList<Track> tracks) {
          if( cursor != null && cursor.moveToFirst() ) {
            LibraryBrowserAdapter2.ItemList itemList = new LibraryBrowserAdapter2.ItemList(viewType, cursor);
            updateSongList(itemList, tracks);
          }
        }

        @Override
        public void onItemsLoaded(ArrayList<Track> tracks) {
          // Nothing is shown once the fragment has left its activity.
          if (getContext() == null) {
            return;
          }
          if (tracks != null && !tracks.isEmpty()) {
            int noArtworkRadius = DrawableUtils.getResourceFloat(getContext(), R.dimen.library_no_artwork_blur_radius);
            int radius = DrawableUtils.getResourceFloat(getContext(), R.dimen.library_artwork_blur_radius);
            Bitmap bitmap = null;
            Drawable drawable = null;
            // The first track's album artwork stands in for the playlist, with the same effect and
            // fallback rules as updateHeader.
            bitmap = ArtworkManager.loadArtwork(tracks.get(0).getAlbumId(), 200);
            if (bitmap != null && albumImage != null) {
              drawable = DrawableUtils.applyEffectToBitmap(getContext(), bitmap, radius);
              albumImage.setImageBitmap(bitmap);
            } else if (headerImage != null) {
              drawable = DrawableUtils.applyEffectToDrawable(getContext(),
                  headerImage.getDrawable(), noArtworkRadius);
            }
            if (drawable != null) {
              if (headerImage != null) {
                headerImage.setImageDrawable(drawable);
              }
            }
            // Rows are built from the tracks themselves because no cursor comes with this path.
            LibraryBrowserAdapter2.ItemList itemList = new LibraryBrowserAdapter2.ItemList(tracks);
            updateSongList(itemList, tracks);
          } else {
            // headerPanel is null once the view has been destroyed.
            if (headerPanel != null) {
              TextView view = headerPanel.findViewById(R.id.detailText);
              if (view != null) {
                view.setText("");
              }
            }
          }
        }
      };

      // Android 12 and later find the playlist by its file path; older versions load it by itemId.
      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S )
        MusicLibrary.getInstance().searchSongs(playlistPath, listener);
      else
        MusicLibrary.getInstance().loadPlaylistSongs(itemId, listener);
    }

    return null;
  }

  /**
   * Replaces the adapter and songs, then writes a summary; tracks must not be null because its
   * size is read, and three tracks give "3 Songs , " followed by the formatted duration.
   */
  private void updateSongList(LibraryBrowserAdapter2.ItemList itemList, ArrayList<Track> tracks) {
    RecyclerView recyclerView1 = recyclerView;
    if (recyclerView1 != null) {
      recyclerView1.setAdapter(new LibraryBrowserAdapter2(viewType, itemList.items, itemListener));
    }
    songs = tracks;

    // サマリー更新
    int songCount = tracks.size();
    String trackString = "";
    if (songCount > 0) {
      if (songCount == 1) {
        trackString = songCount + " Song";
      } else {
        trackString = songCount + " Songs";
      }
    }
    long duration = ArtworkManager.totalDuration(songs);
    if (duration > 0) {
      trackString += " , " + ArtworkManager.formatDuration(duration / 1000);
    }
    // The summary is written to detailText and the subtitle only when both headerPanel and
    // subTitleText are still bound.
    if (headerPanel != null) {
      if (subTitleText != null) {
        TextView view = headerPanel.findViewById(R.id.detailText);
        if (view != null) {
          view.setText(trackString);
        }
        subTitleText.setText(trackString);
      }
    }
  }

  /**
   * Does nothing when not attached; otherwise sets the title text and asks the host to configure
   * the toolbar with a null title and the backward-flow flag set.
   */
  private void setTitle(String title) {
    if (hostListener == null)
      return;
    if (titleText != null)
      titleText.setText(title);
    hostListener.configureToolbar(toolbar, null, true);
  }

  /**
   * The toolbar's home button is handed to the host, which decides where navigation goes.
   */
  @OptionsItem(android.R.id.home)
  void onHomeSelected(MenuItem item) {
    if (hostListener != null) {
      hostListener.onNavigationRequested();
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Removes the offset listener so it stops touching the panels once the views are gone.
    appBarLayout.removeOnOffsetChangedListener(offsetListener);
  }

  @Override
  public void onDetach() {
    super.onDetach();

    // Drops the references to the activity and parent set in onAttach, so setTitle and
    // onHomeSelected become no-ops.
    hostListener = null;
    parentListener = null;
  }

  /**
   * 指定のインデックスの曲再生
   *
   * @param index インデックス
   */
  private void playSongAt(int index) {
    // Does nothing before a load has filled songs; starts playback of the whole list at index with
    // the toggle OFF.
    if (songs != null) {
      SoundTuneServiceClient.getInstance().setToggleState(ToggleState.OFF);
      SoundTuneServiceClient.getInstance().onItemsChanged(songs, index);
    }
  }
}
