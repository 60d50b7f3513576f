/*
 * Subclass returned by CarRegisterFragment.newInstance that adds the view wiring the base class
 * relies on. onCreate registers this object on its own OnViewChangedNotifier, and onCreateView
 * keeps the root view. onViewCreated then fires the notifier, so onViewChanged looks up
 * recyclerView and closeButton, attaches the close click and calls setupViews. onDestroyView drops
 * the root and recyclerView, so view lookups return null until the next view exists.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CarRegisterFragmentImpl extends CarRegisterFragment implements HasViews, BeanHolder, OnViewChangedListener {
  /**
   * Per-fragment notifier; the listener registered during onCreate is attached to it.
   */
  private final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();
  private View rootView;
  /**
   * Type-keyed store behind getBean and putBean: one bean per class, and a later put replaces an
   * earlier one.
   */
  private final Map<Class<?>,Object> beanMap = new HashMap<>();

  public static CarRegisterFragmentBuilder builder() {
    return new CarRegisterFragmentBuilder();
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    this.recyclerView = (RecyclerView) hasViews.internalFindViewById(R.id.recyclerView);
    View _view = hasViews.internalFindViewById(R.id.closeButton);
    if (_view != null) {
      _view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onCloseClicked();
        }
      });
    }
    setupViews();
  }

  private void registerViewListener(Bundle bundle_) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public <T> T getBean(Class<T> type) {
    return (T) beanMap.get(type);
  }

  @Override
  public <T> void putBean(Class<T> type, T bean) {
    beanMap.put(type, bean);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Null before onCreateView and after onDestroyView.
    if (rootView == null) {
      return null;
    }
    return (T)rootView.findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swaps this notifier in, registers, then restores the previous one, so the registration lands
    // only on this fragment's notifier.
    OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(viewNotifier);
    registerViewListener(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier_);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    // The base onCreateView always inflates, so this fallback runs only if it returns null.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_register_car_dialog, container, false);
    }
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    rootView = null;
    this.recyclerView = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    viewNotifier.notifyViewChanged(this);
  }

  public static class CarRegisterFragmentBuilder extends FragmentBuilder<CarRegisterFragmentBuilder, CarRegisterFragment> {
    @Override
    public CarRegisterFragment build() {
      CarRegisterFragmentImpl fragment_ = new CarRegisterFragmentImpl();
      // Arguments collected by the builder are applied to the new instance before it is returned.
      fragment_.setArguments(args);
      return fragment_;
    }
  }
}
