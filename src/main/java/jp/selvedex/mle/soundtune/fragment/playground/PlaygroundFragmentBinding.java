/*
 * Subclass of PlaygroundFragment that wires up its layout and toolbar view at runtime in the
 * AndroidAnnotations style. onCreate installs this instance's notifier while the superclass runs,
 * and onCreateView inflates R.layout.playground if the superclass returns no view. onViewCreated
 * then fires the notifier, whose onViewChanged looks up the toolbar and calls setupToolbar.
 * onDestroyView drops the root view and the toolbar so no views outlive the fragment's view.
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

public final class PlaygroundFragmentBinding extends jp.selvedex.mle.soundtune.fragment.playground.PlaygroundFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

  private View rootView;

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  private final Map<Class<?>, Object> injectedBeans_ = new HashMap<Class<?> , Object>();

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Returns null before onCreateView or after onDestroyView, when no root view is held.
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
    // The notifier swap spans only super.onCreate: listeners registered during it go to this
    // instance's notifier, and the previous notifier is restored afterwards.
    final OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    registerViewChangeListener(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier_);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.rootView = super.onCreateView(inflater, container, savedInstanceState);
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.playground, container, false);
    }
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    rootView = null;
    toolbar = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Runs after onViewCreated, so the toolbar field is set before setupToolbar reads it.
    this.toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
    setupToolbar();
  }
}
