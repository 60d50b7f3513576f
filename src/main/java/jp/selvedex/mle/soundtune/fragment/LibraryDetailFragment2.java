/*
 * Extends LibraryDetailFragment with lifecycle wiring. onCreate reads the fragment arguments and
 * the saved expanded flag, and onCreateView falls back to the library detail layout. onViewCreated
 * fires a notifier that calls onViewChanged, which looks up every view field, attaches the play,
 * shuffle and repeat click handlers and then runs setUpViews. onDestroyView clears those fields
 * again. The nested builder writes arguments under the same keys that injectFragmentArguments_
 * reads, so the two must change together.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LibraryDetailFragment2 extends LibraryDetailFragment implements BeanHolder, HasViews, OnViewChangedListener {
   /**
    * Per-fragment notifier: it receives the listener registration made in init_ and calls
    * onViewChanged once the view exists.
    */
   private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
   private View contentView_;
   private final Map<Class<?>, Object> beans_ = new HashMap();

   public LibraryDetailFragment2() {}

   public void onCreate(Bundle bundle) {
      // The static notifier is swapped for this fragment's own during init_ and super.onCreate,
      // then the previous one is put back, so the registration lands on this fragment and an
      // enclosing notifier is left as it was. init_ runs first so arguments and the expanded flag
      // are set before the superclass's onCreate sees them.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
      this.init_(bundle);
      super.onCreate(bundle);
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
   }

   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
      // A view from the superclass wins; only when it returns null is fragment_library_detail
      // inflated, without attaching, since the container attaches it.
      if (this.contentView_ == null) {
         this.contentView_ = inflater.inflate(R.layout.fragment_library_detail, container, false);
      }

      return this.contentView_;
   }

   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // The view fields are filled only here, after the superclass's onViewCreated, so that method
      // cannot rely on them on the first pass.
      this.onViewChangedNotifier_.notifyViewChanged(this);
   }

   public void onDestroyView() {
      super.onDestroyView();
      this.contentView_ = null;
      // Dropping view references lets the old view be collected while the fragment stays alive;
      // onViewChanged refills them for the next view.
      this.appBarLayout = null;
      this.headerImage = null;
      this.toolbar = null;
      this.titlePanel = null;
      this.titleText = null;
      this.subTitleText = null;
      this.headerPanel = null;
      this.albumImage = null;
      this.contentText = null;
      this.detailText = null;
      this.playButton = null;
      this.shuffleButton = null;
      this.repeatButton = null;
      this.recyclerView = null;
   }

   private void init_(Bundle savedInstanceState) {
      OnViewChangedNotifier.registerOnViewChangedListener(this);
      this.injectFragmentArguments_();
      this.restoreSavedInstanceState_(savedInstanceState);
   }

   public <T extends View> T internalFindViewById(int id) {
      // Returns null before onCreateView and after onDestroyView, so every lookup in onViewChanged
      // then yields null.
      return (T) (this.contentView_ == null ? null : this.contentView_.findViewById(id));
   }

   public void onViewChanged(HasViews hasViews) {
      this.appBarLayout = (AppBarLayout)hasViews.internalFindViewById(R.id.appBarLayout);
      this.headerImage = (ImageView)hasViews.internalFindViewById(R.id.headerImage);
      this.toolbar = (Toolbar)hasViews.internalFindViewById(R.id.toolbar);
      this.titlePanel = hasViews.internalFindViewById(R.id.titlePanel);
      this.titleText = (TextView)hasViews.internalFindViewById(R.id.titleText);
      this.subTitleText = (TextView)hasViews.internalFindViewById(R.id.subTitleText);
      this.headerPanel = hasViews.internalFindViewById(R.id.headerPanel);
      this.albumImage = (ImageView)hasViews.internalFindViewById(R.id.imageView);
      this.contentText = (TextView)hasViews.internalFindViewById(R.id.contentText);
      this.detailText = (TextView)hasViews.internalFindViewById(R.id.detailText);
      this.playButton = (FloatingActionButton)hasViews.internalFindViewById(R.id.playButton);
      this.shuffleButton = (FloatingActionButton)hasViews.internalFindViewById(R.id.shuffleButton);
      this.repeatButton = (FloatingActionButton)hasViews.internalFindViewById(R.id.repeatButton);
      this.recyclerView = (RecyclerView)hasViews.internalFindViewById(R.id.libraryDetailRecyclerView);
      // Any of the three buttons may be absent from the layout, so a handler is attached only when
      // the lookup found it.
      if (this.playButton != null) {
         this.playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               LibraryDetailFragment2.this.onPlayButtonClick();
            }
         });
      }

      if (this.shuffleButton != null) {
         this.shuffleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               LibraryDetailFragment2.this.onShuffleButtonClick();
            }
         });
      }

      if (this.repeatButton != null) {
         this.repeatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               LibraryDetailFragment2.this.onRepeatButtonClick();
            }
         });
      }

      // setUpViews comes last so it sees every field assigned above.
      this.setUpViews();
   }

   public static LibraryDetailFragment2.LibraryDetailFragmentBuilder builder() {
      return new LibraryDetailFragment2.LibraryDetailFragmentBuilder();
   }

   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      // That one fixed item id goes to onHomeSelected and counts as handled; every other item goes
      // to the superclass.
      if (item.getItemId() == 16908332) {
         this.onHomeSelected(item);
         handled = true;
      } else {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Saved under "isExpanded" and read back by restoreSavedInstanceState_ during the next
      // onCreate.
      outState.putBoolean("isExpanded", this.expanded);
   }

   private void restoreSavedInstanceState_(Bundle savedInstanceState) {
      // With no saved state the field keeps its current value; a bundle without the key gives
      // false.
      if (savedInstanceState != null) {
         this.expanded = savedInstanceState.getBoolean("isExpanded");
      }

   }

   private void injectFragmentArguments_() {
      // Each field is set only when its key is present, and the key names differ from the field
      // names ("id" fills viewType, "contentId" fills itemId). For example,
      // builder().setId(3).setTitle("Rock") sets viewType 3 and title "Rock" and leaves itemId,
      // transitionNames and playlistPath unchanged.
      Bundle arguments = this.getArguments();
      if (arguments != null) {
         if (arguments.containsKey("id")) {
            this.viewType = arguments.getInt("id");
         }

         if (arguments.containsKey("title")) {
            this.title = arguments.getString("title");
         }

         if (arguments.containsKey("contentId")) {
            this.itemId = arguments.getLong("contentId");
         }

         if (arguments.containsKey("transitionNames")) {
            this.transitionNames = arguments.getStringArray("transitionNames");
         }

         if (arguments.containsKey("playListFilePath")) {
            this.playlistPath = arguments.getString("playListFilePath");
         }
      }

   }

   public <T> void putBean(Class<T> key, T value) {
      // One object per class key: putting again replaces it, and getBean returns null for a class
      // never put.
      this.beans_.put(key, value);
   }

   public <T> T getBean(Class<T> key) {
      return (T) this.beans_.get(key);
   }

   public static class LibraryDetailFragmentBuilder extends FragmentBuilder<LibraryDetailFragment2.LibraryDetailFragmentBuilder, LibraryDetailFragment> {
      public LibraryDetailFragmentBuilder() {
      }

      /**
       * Declared to return LibraryDetailFragment, but the instance is a LibraryDetailFragment2
       * carrying the arguments collected by the setters.
       */
      public LibraryDetailFragment build() {
         LibraryDetailFragment2 fragment = new LibraryDetailFragment2();
         fragment.setArguments(this.args);
         return fragment;
      }

      public LibraryDetailFragment2.LibraryDetailFragmentBuilder setPlayListFilePath(String playListFilePath) {
         this.args.putString("playListFilePath", playListFilePath);
         return this;
      }

      public LibraryDetailFragment2.LibraryDetailFragmentBuilder setId(int id) {
         this.args.putInt("id", id);
         return this;
      }

      public LibraryDetailFragment2.LibraryDetailFragmentBuilder setTitle(String title) {
         this.args.putString("title", title);
         return this;
      }

      public LibraryDetailFragment2.LibraryDetailFragmentBuilder setContentId(long contentId) {
         this.args.putLong("contentId", contentId);
         return this;
      }

      public LibraryDetailFragment2.LibraryDetailFragmentBuilder setTransitionNames(String[] transitionNames) {
         this.args.putStringArray("transitionNames", transitionNames);
         return this;
      }
   }
}
