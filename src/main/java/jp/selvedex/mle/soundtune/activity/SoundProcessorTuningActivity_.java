/*
 * Wires the tuning screen into the annotation framework: onCreate sets the layout, every
 * setContentView call tells this activity's notifier, and the notifier calls back onViewChanged,
 * which runs showCurrentCar.
 */
package jp.selvedex.mle.soundtune.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("Registered")
public final class SoundProcessorTuningActivity_
  extends SoundProcessorTuningActivity
  implements BeanHolder, HasViews, OnViewChangedListener
{
  private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Beans put by the framework, keyed by class; getBean returns null for a class never put.
   */
  private final Map<Class<?>, Object> beans_ = new HashMap<>();
  
  /**
   * Only registers for view callbacks; no extras or saved state are read.
   */
  private void init_(Bundle paramBundle)
  {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }
  
  @Override
  public <T> T getBean(Class<T> paramClass)
  {
    return (T)beans_.get(paramClass);
  }
  
  @Override
  public <T extends View> T internalFindViewById(int paramInt)
  {
    return findViewById(paramInt);
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    // The static notifier is swapped for this activity's own while init_ registers, so the
    // listener lands on viewChangedNotifier_; the previous notifier is put back after
    // super.onCreate.
    OnViewChangedNotifier localOnViewChangedNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
    init_(paramBundle);
    super.onCreate(paramBundle);
    OnViewChangedNotifier.replaceNotifier(localOnViewChangedNotifier);
    // Called after the notifier is restored; the notification goes through viewChangedNotifier_
    // directly, so showCurrentCar still runs.
    setContentView(R.layout.activity_car_creating);
  }
  
  @Override
  public void onViewChanged(HasViews paramHasViews)
  {
    showCurrentCar();
  }
  
  @Override
  public <T> void putBean(Class<T> paramClass, T paramT)
  {
    beans_.put(paramClass, paramT);
  }
  
  @Override
  public void setContentView(int paramInt)
  {
    super.setContentView(paramInt);
    // Each call notifies, so showCurrentCar runs again after any later content change; its own
    // check for an existing fragment keeps it from adding a second one.
    viewChangedNotifier_.notifyViewChanged(this);
  }
  
  @Override
  public void setContentView(View paramView, ViewGroup.LayoutParams paramLayoutParams)
  {
    super.setContentView(paramView, paramLayoutParams);
    viewChangedNotifier_.notifyViewChanged(this);
  }
  
  @Override
  public void setContentView(View paramView)
  {
    super.setContentView(paramView);
    viewChangedNotifier_.notifyViewChanged(this);
  }
}
