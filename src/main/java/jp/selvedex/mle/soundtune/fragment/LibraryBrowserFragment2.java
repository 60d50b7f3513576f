/*
 * Concrete fragment for the library browsing screen; it supplies the view wiring and argument
 * handling that its superclass relies on. onCreate reads the arguments into libraryType, itemId
 * and itemKey, plus any saved app bar and list state, while this fragment's OnViewChangedNotifier
 * is installed so the fragment registers itself as a listener. Once the view exists, onViewChanged
 * looks each widget up by id through rootView, attaches the play, shuffle and repeat handlers, and
 * calls onViewsReady. onDestroyView drops those references, and LibraryBrowserFragmentBuilder
 * creates instances with the arguments that onCreate reads back.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.widget.FastScroller;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * The fragment for a browsing list screen.
 */
public final class LibraryBrowserFragment2 extends LibraryBrowserFragment
        implements BeanHolder, HasViews, OnViewChangedListener {
    /**
     * Entry point for building an instance: chain withId, withContentId and withTitle, then call
     * build.
     */
    public static LibraryBrowserFragment2.LibraryBrowserFragmentBuilder scheduleRefresh() {
        return new LibraryBrowserFragment2.LibraryBrowserFragmentBuilder();
    }

    /**
     * Objects keyed by their class; putBean replaces any earlier object for the same class, and
     * getBean returns null for a class never put.
     */
    private final Map<Class<?>, Object> beans = new HashMap<>();
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    private View rootView;

    @Override
    public <T> T getBean(Class<T> c) {
        // The unchecked cast holds because putBean only stores a T under Class<T>.
        return (T) this.beans.get(c);
    }

    @Override
    public <T> void putBean(Class<T> c, T bean) {
        this.beans.put(c, bean);
    }

    /**
     * Searches only the fragment's own root view; returns null before onCreateView or after
     * onDestroyView, when rootView is null.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = this.rootView;
        if (view == null) {
            return null;
        }
        return view.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this fragment's notifier while init runs, so registerOnViewChangedListener
        // attaches to it rather than to whichever notifier was current; the previous notifier is
        // restored afterwards.
        OnViewChangedNotifier previousNotifier
                = OnViewChangedNotifier.replaceNotifier(
                        this.notifier);
        // Arguments and saved state are read before super.onCreate, so the superclass sees
        // libraryType, itemId, itemKey and the restored fields when its own onCreate runs.
        this.init(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(
                previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating the browser layout only if the superclass supplied no view.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_library_browser,
                    container, false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears every view reference so the fragment holds no detached views while it outlives
        // its view; onViewChanged fills them again when the next view is created.
        this.rootView = null;
        this.appBarLayout = null;
        this.headerImage = null;
        this.toolbar = null;
        this.titleText = null;
        this.bigTitleText = null;
        this.playButton = null;
        this.shuffleButton = null;
        this.repeatButton = null;
        this.recyclerView = null;
        this.fastScroller = null;
        this.emptyTextView = null;
        this.progressWait = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home item is handled here and reported as consumed; any other item goes to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            {
                this.onHomeMenuClick(item);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // These keys must match the ones read in restoreState.
        bundle.putBoolean("isExpanded", this.isAppBarExpanded);
        bundle.putParcelable("recyclerState", this.recyclerState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run after onCreateView has set rootView, because it triggers onViewChanged, which
        // finds views through rootView.
        this.notifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves its field null; only the three buttons are checked
        // for null before use here.
        this.appBarLayout = (AppBarLayout) hasViews.internalFindViewById(R.id.appBarLayout);
        this.headerImage = (ImageView) hasViews.internalFindViewById(R.id.headerImage);
        this.toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbar);
        this.titleText = (TextView) hasViews.internalFindViewById(R.id.titleText);
        this.bigTitleText = (TextView) hasViews.internalFindViewById(R.id.bigTitleText);
        this.playButton = (FloatingActionButton) hasViews.internalFindViewById(R.id.playButton);
        this.shuffleButton = (FloatingActionButton) hasViews.internalFindViewById(R.id.shuffleButton);
        this.repeatButton = (FloatingActionButton) hasViews.internalFindViewById(R.id.repeatButton);
        this.recyclerView = (RecyclerView) hasViews.internalFindViewById(R.id.libraryBrowserRecyclerView);
        this.fastScroller = (FastScroller) hasViews.internalFindViewById(R.id.fastScroller);
        this.emptyTextView = (TextView) hasViews.internalFindViewById(R.id.emptyTextView);
        this.progressWait = (ProgressBar) hasViews.internalFindViewById(R.id.progressWait);
        View view = this.playButton;
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LibraryBrowserFragment2.this.onPlayAllClick();
                }
            });
        }
        view = this.shuffleButton;
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LibraryBrowserFragment2.this.onShuffleClick();
                }
            });
        }
        view = this.repeatButton;
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LibraryBrowserFragment2.this.toggleRepeat();
                }
            });
        }
        // Called last, so the superclass sees every field already bound and the button handlers
        // already in place.
        this.onViewsReady();
    }

    private void init(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.cancelRefresh();
        this.restoreState(savedInstanceState);
    }

    /**
     * Reads the fragment arguments under the keys written by LibraryBrowserFragmentBuilder.
     */
    private void cancelRefresh() {
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("id")) {
                // Each field is set only when its key is present, so a missing argument keeps the
                // field's current value.
                this.libraryType = args.getInt("id");
            }
            if (args.containsKey("contentId")) {
                this.itemId = args.getLong("contentId");
            }
            if (args.containsKey("title")) {
                this.itemKey = args.getString("title");
            }
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        // On first creation there is no saved state and the fields keep their defaults; a saved
        // bundle without "isExpanded" yields false.
        if (savedInstanceState == null) {
            return;
        }
        this.isAppBarExpanded = savedInstanceState.getBoolean("isExpanded");
        this.recyclerState = savedInstanceState.getParcelable("recyclerState");
    }

    public static class LibraryBrowserFragmentBuilder extends FragmentBuilder<LibraryBrowserFragment2.LibraryBrowserFragmentBuilder, LibraryBrowserFragment> {
        @Override
        public LibraryBrowserFragment build() {
            // Returns the subclass typed as the superclass, with the collected arguments attached
            // so onCreate can read them back.
            LibraryBrowserFragment fragment_ = new LibraryBrowserFragment2();
            fragment_.setArguments(this.args);
            return fragment_;
        }

        public LibraryBrowserFragment2.LibraryBrowserFragmentBuilder withId(int id) {
            this.args.putInt("id", id);
            return this;
        }

        public LibraryBrowserFragment2.LibraryBrowserFragmentBuilder withContentId(long contentId) {
            this.args.putLong("contentId", contentId);
            return this;
        }

        public LibraryBrowserFragment2.LibraryBrowserFragmentBuilder withTitle(String title) {
            this.args.putString("title", title);
            return this;
        }
    }
}
