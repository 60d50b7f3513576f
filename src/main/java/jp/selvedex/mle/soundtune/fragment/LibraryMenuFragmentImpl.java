/*
 * Concrete LibraryMenuFragment that does the annotation-driven wiring. onCreate reads the "id"
 * argument into position and turns on the options menu while its own view-change notifier is
 * installed. onViewCreated fires that notifier, whose onViewChanged looks up every view by id and
 * then calls setupViews. onDestroyView drops the view references after the parent has unregistered
 * its listeners. The nested builder creates instances with their arguments set.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressWarnings("all")
public final class LibraryMenuFragmentImpl extends LibraryMenuFragment implements BeanHolder, HasViews, OnViewChangedListener {

  private View contentView_;

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The static notifier is swapped so that the registration in init_ goes to this instance's
    // notifier; it is restored after super.onCreate.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    // init_ runs first, so arguments and the options-menu flag are set before the base fragment's
    // onCreate.
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    injectFragmentArguments_();
    setHasOptionsMenu(true);
  }

  private void injectFragmentArguments_() {
    BaseBundle arguments = getArguments();
    // Without the key, position keeps its default of 0.
    if (arguments != null && arguments.containsKey("id")) {
      position = arguments.getInt("id");
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Inflated before the super call, so LibraryMenuFragment can find the settings item and set
    // its icon.
    inflater.inflate(jp.selvedex.mle.soundtune.R.menu.library_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // When the base fragment supplies no view, the layout is inflated here without attaching to
    // the container.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      contentView_ = inflater.inflate(jp.selvedex.mle.soundtune.R.layout.fragment_library_menu, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    // Super first, so the parent's listener removal still sees non-null views; the references are
    // cleared after.
    super.onDestroyView();
    contentView_ = null;
    coordinatorLayout = null;
    appBarLayout = null;
    collapsingToolbarLayout = null;
    toolbar = null;
    headerImage = null;
    avatarImage = null;
    avatarText = null;
    recyclerView = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the settings item is handled here; other items go to super.
    switch (item.getItemId()) {
      case jp.selvedex.mle.soundtune.R.id.menu_library_settings: {
        onSettingsClicked();
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    coordinatorLayout = hasViews.internalFindViewById(jp.selvedex.mle.soundtune.R.id.coordinatorLayout);
    appBarLayout = hasViews.internalFindViewById(jp.selvedex.mle.soundtune.R.id.appBarLayout);
    collapsingToolbarLayout = hasViews.internalFindViewById(jp.selvedex.mle.soundtune.R.id.collapsingToolbarLayout);
    toolbar = hasViews.internalFindViewById(jp.selvedex.mle.soundtune.R.id.toolbar);
    headerImage = hasViews.internalFindViewById(jp.selvedex.mle.soundtune.R.id.headerImage);
    avatarImage = hasViews.internalFindViewById(jp.selvedex.mle.soundtune.R.id.avatarImage);
    avatarText = hasViews.internalFindViewById(jp.selvedex.mle.soundtune.R.id.avatarText);
    recyclerView = hasViews.internalFindViewById(jp.selvedex.mle.soundtune.R.id.recyclerView);
    // Runs after all lookups; any view missing from the layout stays null.
    setupViews();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // This fires onViewChanged, so view lookup and setupViews happen once the view exists.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static LibraryMenuFragmentBuilder builder() {
    return new LibraryMenuFragmentBuilder();
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Null before onCreateView and after onDestroyView, so lookups then return null.
    View view = contentView_;
    if (view == null) {
      return null;
    }
    return (T) view.findViewById(id);
  }

  /**
   * One instance per class key; a later putBean for the same class replaces the earlier one.
   */
  private final Map<Class<?>, Object> beans = new HashMap<>();

  @Override
  public <T> void putBean(final Class<T> type, final T instance) {
    beans.put(type, instance);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getBean(final Class<T> type) {
    return (T)beans.get(type);
  }

  public static class LibraryMenuFragmentBuilder extends FragmentBuilder<LibraryMenuFragmentBuilder, LibraryMenuFragment> {

    @Override
    public LibraryMenuFragment build() {
      LibraryMenuFragmentImpl fragment_ = new LibraryMenuFragmentImpl();
      fragment_.setArguments(args);
      return fragment_;
    }

    /**
     * Stored under "id", the key injectFragmentArguments_ reads into position.
     */
    public LibraryMenuFragmentBuilder setId(int id) {
      args.putInt("id", id);
      return this;
    }
  }
}
