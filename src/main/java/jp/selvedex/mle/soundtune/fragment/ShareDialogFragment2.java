/*
 * Adds view lookup, argument reading and a builder to ShareDialogFragment. onCreate temporarily
 * installs this instance's OnViewChangedNotifier, and init_ registers the fragment as its listener
 * and copies the "title" argument before the parent's onCreate runs. Once onViewCreated fires, the
 * notifier calls onViewChanged, which looks up the four TextViews in rootView and then runs
 * setupViews. onDestroyView drops rootView and those view references again.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ShareDialogFragment2 extends ShareDialogFragment implements BeanHolder, HasViews, OnViewChangedListener {
  public ShareDialogFragment2() {
  }

  private View rootView;

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  private final Map<Class<?>, Object> beans = new HashMap<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // replaceNotifier makes onViewChangedNotifier_ the current notifier and returns the previous
    // one, so the registerOnViewChangedListener call inside init_ attaches this fragment to its
    // own notifier.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // init_ runs before super.onCreate, so title already holds the argument value when the
    // parent's onCreate executes.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    // Putting the previous notifier back limits the swap to the duration of this call.
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView =  super.onCreateView(inflater, container, savedInstanceState);
    // If the parent returns no view, fragment_share_dialog is inflated with attachToRoot false,
    // leaving the attaching to the fragment framework.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_share_dialog, container, false);
    }
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clearing rootView makes internalFindViewById return null until a new view is created, and
    // the nulled fields stop holding the destroyed views.
    rootView = null;
    titleText = null;
    shareText = null;
    clipText = null;
    cancelText = null;
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    readArguments();
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // An id missing from the layout leaves its field null, while a view of a different class
    // throws ClassCastException at the cast.
    titleText = ((TextView) hasViews.internalFindViewById(R.id.title));
    shareText = ((TextView) hasViews.internalFindViewById(R.id.share));
    clipText = ((TextView) hasViews.internalFindViewById(R.id.clip));
    cancelText = ((TextView) hasViews.internalFindViewById(R.id.cancel));
    setupViews();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Notifying after super.onViewCreated means rootView is already set by onCreateView, so every
    // lookup in onViewChanged can find its view.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static ShareDialogFragment2.ShareDialogFragmentBuilder builder() {
    return new ShareDialogFragment2.ShareDialogFragmentBuilder();
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    View view = rootView;
    if (view == null) {
      return null;
    }
    // The cast is unchecked, so a type mismatch only shows up where the caller uses the result.
    return ((T) view.findViewById(id));
  }

  @Override
  public <T> void putBean(Class<T> beanType, T instance) {
    // Beans are keyed by their class, and putting a second instance for the same type replaces the
    // first.
    beans.put(beanType, instance);
  }

  @Override
  public <T> T getBean(Class<T> beanType) {
    return (T) beans.get(beanType);
  }

  private void readArguments() {
    Bundle args_ = getArguments();
    if (args_ != null) {
      // title changes only when the "title" key exists; without arguments or without the key it
      // keeps its current value.
      if (args_.containsKey("title")) {
        title = args_.getString("title");
      }
    }
  }

  public static class ShareDialogFragmentBuilder extends FragmentBuilder<ShareDialogFragment2.ShareDialogFragmentBuilder, ShareDialogFragment> {
    @Override
    public ShareDialogFragment build() {
      ShareDialogFragment2 fragment_ = new ShareDialogFragment2();
      // args is the Bundle that setTitle fills under "title", the same key readArguments looks
      // for, so all setters must run before build.
      fragment_.setArguments(args);
      return fragment_;
    }

    public ShareDialogFragment2.ShareDialogFragmentBuilder setTitle(String param) {
      args.putString("title", param);
      return this;
    }
  }
}
