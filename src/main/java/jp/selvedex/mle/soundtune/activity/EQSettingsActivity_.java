/*
 * Extends EqSettingsActivity with AndroidAnnotations wiring. Before the superclass onCreate runs,
 * it fills fields from the launching intent's extras and then from any saved instance state, and
 * registers itself as the view-changed listener. Once the layout is set, it calls initializeUnit.
 * onSaveInstanceState writes the same five keys that restoreState reads, so the two key lists must
 * change together. The nested builder carries eqType, multiBandEQ and targetBankIndex as extras;
 * getBandList reads them back on creation and whenever setIntent replaces the intent.
 */
package jp.selvedex.mle.soundtune.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.BandSettings;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;
import jp.selvedex.mle.soundtune.model.equalizer.TuningPreset;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("Registered")
public final class EQSettingsActivity_
  extends EqSettingsActivity
  implements BeanHolder, HasViews, OnViewChangedListener
{
  /**
   * Per-instance notifier. It reaches this listener only while onCreate has it installed as the
   * current notifier.
   */
  private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Beans keyed by class: putBean stores them and getBean looks them up.
   */
  private final Map<Class<?>, Object> beans_ = new HashMap<>();
  
  /**
   * Extras are read first and saved state second, so a restored multiBandEQ replaces the one from
   * the intent. Registration must happen here, while onCreate has this instance's notifier
   * installed, or setContentView would notify no one.
   */
  private void init_(Bundle bundle)
  {
    getBandList();
    restoreState(bundle);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }
  
  private void restoreState(Bundle bundle)
  {
    // A fresh launch has no saved state, so the values taken from the extras stay as they are.
    if (bundle == null) {
      return;
    }
    // getParcelable gives null for a missing key, so after a restore multiBand holds whatever was
    // saved, including null.
    multiBand = ((MultiBandEq)bundle.getParcelable("multiBandEQ"));
    unit = ((Bank)bundle.getParcelable("targetBank"));
    // These keys pair with onSaveInstanceState: isReturnTransition holds initialized and isPaused
    // holds inProgress.
    initialized = bundle.getBoolean("isReturnTransition");
    connectionState = ((BandSettings.ConnectionState)bundle.getSerializable("connectionState"));
    inProgress = bundle.getBoolean("isPaused");
  }
  
  private void getBandList()
  {
    // Each field changes only when its key is present, so a replacement intent without a key keeps
    // the earlier value. For example, setTargetBankIndex(2) on the builder puts 2 under
    // targetBankIndex, and bankIndex becomes 2 here.
    Bundle bundle = getIntent().getExtras();
    if (bundle != null)
    {
      if (bundle.containsKey("eqType")) {
        type = ((TuningPreset.PresetType)bundle.getSerializable("eqType"));
      }
      if (bundle.containsKey("multiBandEQ")) {
        multiBand = ((MultiBandEq)bundle.getParcelable("multiBandEQ"));
      }
      if (bundle.containsKey("targetBankIndex")) {
        bankIndex = bundle.getInt("targetBankIndex");
      }
      if (bundle.containsKey("transitionName")) {
        source = bundle.getString("transitionName");
      }
    }
  }
  
  @Override
  public <T> T getBean(Class<T> paramClass)
  {
    // Unchecked cast. A class never passed to putBean yields null.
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
    // replaceNotifier installs this instance's notifier as the current one and returns the
    // previous one. The previous one is put back after super.onCreate, so only listeners
    // registered in between attach to this activity.
    OnViewChangedNotifier localOnViewChangedNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
    init_(paramBundle);
    super.onCreate(paramBundle);
    OnViewChangedNotifier.replaceNotifier(localOnViewChangedNotifier);
    // The layout is set after the previous notifier is back. The overridden setContentView then
    // calls onViewChanged, so initializeUnit runs once the layout's views exist.
    setContentView(R.layout.activity_eq_settings);
  }
  
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    paramBundle.putParcelable("multiBandEQ", multiBand);
    paramBundle.putParcelable("targetBank", unit);
    paramBundle.putBoolean("isReturnTransition", initialized);
    paramBundle.putSerializable("connectionState", connectionState);
    paramBundle.putBoolean("isPaused", inProgress);
  }
  
  @Override
  public void onViewChanged(HasViews paramHasViews)
  {
    // Runs on every setContentView overload, so each further layout change repeats initializeUnit.
    initializeUnit();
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
    // Notifying after the super call lets listeners see the views just set.
    viewChangedNotifier_.notifyViewChanged(this);
  }
  
  @Override
  public void setIntent(Intent paramIntent)
  {
    super.setIntent(paramIntent);
    // Re-reads the extras so the fields follow the new intent.
    getBandList();
  }
  
  @Override
  public void setContentView(View paramView, ViewGroup.LayoutParams paramLayoutParams)
  {
    super.setContentView(paramView, paramLayoutParams);
    viewChangedNotifier_.notifyViewChanged(this);
  }
  
  /**
   * Builder factory bound to a support fragment, so a result from the started activity goes back
   * to that fragment.
   */
  public static EQSettingsActivityBuilder visibleDialogOrNull(Fragment paramFragment)
  {
    return new EQSettingsActivityBuilder(paramFragment);
  }
  
  @Override
  public void setContentView(View paramView)
  {
    super.setContentView(paramView);
    viewChangedNotifier_.notifyViewChanged(this);
  }
  
  public static class EQSettingsActivityBuilder
    extends ActivityIntentBuilder<EQSettingsActivity_.EQSettingsActivityBuilder>
  {
    private Fragment supportFragment;
    private android.app.Fragment fragment;
    
    public EQSettingsActivityBuilder(Fragment paramFragment)
    {
      // Uses the fragment's host activity as the context and keeps the fragment so that
      // startForResult routes through it.
      super(paramFragment.getActivity(), EQSettingsActivity_.class);
      supportFragment = paramFragment;
    }
    
    public EQSettingsActivityBuilder setEqType(TuningPreset.PresetType paramPresetType)
    {
      return super.extra("eqType", paramPresetType);
    }
    
    @Override
    public PostActivityStarter startForResult(int paramInt)
    {
      // Routing picks the first target available: support fragment, then platform fragment, then
      // an Activity context. A non-Activity context falls back to startActivity, where the request
      // code is not used and no result comes back.
      if (supportFragment != null) {
        supportFragment.startActivityForResult(intent, paramInt);
      } else if (fragment != null) {
        fragment.startActivityForResult(intent, paramInt, lastOptions);
      } else if ((context instanceof Activity)) {
        ActivityCompat.startActivityForResult((Activity)context, intent, paramInt, lastOptions);
      } else {
        context.startActivity(intent, lastOptions);
      }
      return new PostActivityStarter(context);
    }
    
    public EQSettingsActivityBuilder setMultiBandEq(MultiBandEq paramMultiBandEq)
    {
      // The cast selects the Parcelable overload of extra, matching the getParcelable call in
      // getBandList.
      return super.extra("multiBandEQ", (Parcelable)paramMultiBandEq);
    }
    
    public EQSettingsActivityBuilder setTargetBankIndex(int paramInt)
    {
      return super.extra("targetBankIndex", paramInt);
    }
  }
}
