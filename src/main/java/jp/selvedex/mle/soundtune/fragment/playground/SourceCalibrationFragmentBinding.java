/*
 * Subclass of SourceCalibrationFragment that inflates R.layout.playground_source_calibration and
 * wires its six buttons to the superclass click handlers. The notifier installed around
 * super.onCreate collects this instance as a view-changed listener. onViewCreated then fires that
 * notifier, and onViewChanged looks up each button by id and attaches a click listener that
 * forwards to the matching handler. There are no view fields to clear here, so onDestroyView only
 * drops the root view.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SourceCalibrationFragmentBinding extends jp.selvedex.mle.soundtune.fragment.playground.SourceCalibrationFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

  /**
   * Held from onCreateView to onDestroyView; internalFindViewById searches only within it.
   */
  private View rootView;

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  /**
   * Bean registry keyed by class for BeanHolder; putBean replaces any earlier bean of the same
   * class.
   */
  private final Map<Class<?>, Object> injectedBeans_ = new HashMap<Class<?> , Object>();

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return (rootView == null)?null:(T) rootView.findViewById(id);
  }

  /**
   * Adds this instance to whichever notifier is current, which onCreate has just set to
   * onViewChangedNotifier_.
   */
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
    // Restoring the previous notifier after super.onCreate keeps the swap from reaching other
    // components created later.
    final OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    registerViewChangeListener(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier_);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A view returned by the superclass takes priority, and only a null return inflates the
    // layout. attachToRoot is false, so the framework attaches the view to container itself.
    this.rootView = super.onCreateView(inflater, container, savedInstanceState);
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.playground_source_calibration, container, false);
    }
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    rootView = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Each lookup returns null if the layout lacks that id, and a missing button is simply left
    // without a listener.
    View viewCheck = ((View) hasViews.internalFindViewById(R.id.check));
    View viewPrepare = ((View) hasViews.internalFindViewById(R.id.prepare));
    View viewStart = ((View) hasViews.internalFindViewById(R.id.start));
    View viewCancel = ((View) hasViews.internalFindViewById(R.id.cancel));
    View viewForceFinalize = ((View) hasViews.internalFindViewById(R.id.force_finalize));
    View viewFinalize = ((View) hasViews.internalFindViewById(R.id.finalize));
    if (viewCheck != null) {
      // Each listener calls through the outer instance, so the superclass handler runs on this
      // fragment.
      viewCheck.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          SourceCalibrationFragmentBinding.this.onCheckClicked();
        }
      });
    }
    if (viewPrepare != null) {
      viewPrepare.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          SourceCalibrationFragmentBinding.this.onPrepareClicked();
        }
      });
    }
    if (viewStart != null) {
      viewStart.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          SourceCalibrationFragmentBinding.this.onStartClicked();
        }
      });
    }
    if (viewCancel != null) {
      viewCancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          SourceCalibrationFragmentBinding.this.onCancelClicked();
        }
      });
    }
    if (viewForceFinalize != null) {
      viewForceFinalize.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          SourceCalibrationFragmentBinding.this.onForceFinalizeClicked();
        }
      });
    }
    if (viewFinalize != null) {
      viewFinalize.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          SourceCalibrationFragmentBinding.this.onFinalizeClicked();
        }
      });
    }
  }
}
