/*
 * Hooks PlaygroundMenuFragment into the fragment lifecycle. onCreate registers this object on its
 * own OnViewChangedNotifier, and onCreateView keeps the root view. onViewCreated fires the
 * notifier, whose onViewChanged looks up the toolbar and calls setupToolbar. internalFindViewById
 * reads rootView, so lookups work only between onCreateView and onDestroyView; getBean and putBean
 * keep one object per class in a plain map.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that inflates the layout, binds the toolbar after each view creation and then runs
 * setupToolbar.
 */
public final class PlaygroundMenuFragmentBinder extends PlaygroundMenuFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

  private View rootView;

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  private final Map<Class<?>, Object> injectedBeans_ = new HashMap<Class<?> , Object>();

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Null before onCreateView and after onDestroyView, so a lookup at those times yields a null
    // toolbar.
    return (rootView == null)?null:(T) rootView.findViewById(id);
  }

  private void registerViewChangeListener(Bundle savedInstanceState_) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public <T> T getBean(Class<T> clazz) {
    return (T) injectedBeans_.get(clazz);
  }

  @Override
  public <T> void putBean(Class<T> clazz, T bean) {
    injectedBeans_.put(clazz, bean);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The process-wide notifier is swapped only around super.onCreate, so the registration below
    // lands on this fragment's notifier; the previous notifier is put back afterwards.
    final OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    registerViewChangeListener(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier_);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.rootView = super.onCreateView(inflater, container, savedInstanceState);
    if (rootView == null) {
      // Falls back to inflating the playground layout when the superclass returns no view.
      rootView = inflater.inflate(R.layout.playground, container, false);
    }
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    rootView = null;
    // Dropping the toolbar with the view keeps no reference to a destroyed view; onViewChanged
    // binds a fresh one next time.
    toolbar = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Notifies only after super so rootView is already set; this is what triggers onViewChanged
    // for this fragment.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    this.toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
    // The toolbar is assigned first because setupToolbar passes it to the host.
    setupToolbar();
  }
}
