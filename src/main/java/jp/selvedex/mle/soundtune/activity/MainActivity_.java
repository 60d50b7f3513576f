/*
 * Extends MainActivity with AndroidAnnotations wiring and state handling. Before the superclass
 * onCreate runs, it registers as the view-changed listener, copies the restartTuningInitialization
 * extra into fromFcm, and restores three fragment SavedState objects and the makeupEqs array from
 * saved state. Unlike the other screens it sets no layout of its own, so onViewChanged runs only
 * when a setContentView overload is called. That callback binds the sliding panel, content view
 * and bottom navigation, then calls registerStateReceiver. onSaveInstanceState writes the four
 * keys that restoreState reads.
 */
package jp.selvedex.mle.soundtune.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.bundle.BundleHelper;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("Registered")
public final class MainActivity_
  extends MainActivity
  implements BeanHolder, HasViews, OnViewChangedListener
{
  private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();
  private final Map<Class<?>, Object> beans_ = new HashMap<>();
  
  private void init_(Bundle paramBundle)
  {
    // Registration precedes reading extras and state here, but nothing is notified until
    // setContentView, so this order is not observable.
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    getPlayerFragment();
    restoreState(paramBundle);
  }
  
  private void restoreState(Bundle paramBundle)
  {
    // A fresh launch has no saved state, so the fragment states and makeupEqs keep their initial
    // values.
    if (paramBundle == null) {
      return;
    }
    // Each SavedState lets a fragment be re-created with its previous state; getParcelable gives
    // null if the key was not saved.
    libraryState = ((Fragment.SavedState)paramBundle.getParcelable("libraryFragmentState"));
    audioState = ((Fragment.SavedState)paramBundle.getParcelable("audioFragmentState"));
    routeState = ((Fragment.SavedState)paramBundle.getParcelable("routeFragmentState"));
    // BundleHelper returns the stored array typed as MultiBandEq[] so that the typed field can
    // take it.
    playbackModes = BundleHelper.getParcelableArray(paramBundle, "makeupEqs", MultiBandEq[].class);
  }
  
  private void getPlayerFragment()
  {
    BaseBundle localBundle1 = getIntent().getExtras();
    // fromFcm changes only when the key is present, so a replacement intent without it keeps the
    // earlier flag.
    if ((localBundle1 != null) && (localBundle1.containsKey("restartTuningInitialization"))) {
      fromFcm = localBundle1.getBoolean("restartTuningInitialization");
    }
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
    // This instance's notifier is current only during init_ and super.onCreate; the previous one
    // is restored afterwards.
    OnViewChangedNotifier localOnViewChangedNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
    init_(paramBundle);
    super.onCreate(paramBundle);
    // No layout is set here, so the view fields stay unbound until some setContentView overload
    // runs.
    OnViewChangedNotifier.replaceNotifier(localOnViewChangedNotifier);
  }
  
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    paramBundle.putParcelable("libraryFragmentState", libraryState);
    paramBundle.putParcelable("audioFragmentState", audioState);
    paramBundle.putParcelable("routeFragmentState", routeState);
    // Writes the same four keys that restoreState reads, so a rename on one side breaks the
    // restore.
    paramBundle.putParcelableArray("makeupEqs", playbackModes);
  }
  
  @Override
  public void onViewChanged(HasViews paramHasViews)
  {
    slidingPanel = ((SlidingUpPanelLayout)paramHasViews.internalFindViewById(R.id.slidingPanel));
    contentView = paramHasViews.internalFindViewById(R.id.content);
    bottomNavigation = ((BottomNavigationView)paramHasViews.internalFindViewById(R.id.navigation));
    // Registered only after the views are bound, and registered again on each further
    // setContentView call.
    registerStateReceiver();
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
    viewChangedNotifier_.notifyViewChanged(this);
  }
  
  @Override
  public void setIntent(Intent paramIntent)
  {
    super.setIntent(paramIntent);
    // Keeps fromFcm in step with the new intent.
    getPlayerFragment();
  }
  
  @Override
  public void setContentView(View paramView, ViewGroup.LayoutParams paramLayoutParams)
  {
    super.setContentView(paramView, paramLayoutParams);
    viewChangedNotifier_.notifyViewChanged(this);
  }
  
  public static MainActivityBuilder intentFor(Context paramContext)
  {
    return new MainActivityBuilder(paramContext);
  }
  
  @Override
  public void setContentView(View paramView)
  {
    super.setContentView(paramView);
    viewChangedNotifier_.notifyViewChanged(this);
  }
  
  public static class MainActivityBuilder
    extends ActivityIntentBuilder<MainActivity_.MainActivityBuilder>
  {
    private Fragment supportFragment;
    private android.app.Fragment fragment;
    
    public MainActivityBuilder(Context paramContext)
    {
      super(paramContext, MainActivity_.class);
    }
    
    public MainActivityBuilder setRestartTuningInitialization(boolean paramBoolean)
    {
      // Example: setRestartTuningInitialization(true) stores true under
      // restartTuningInitialization, and getPlayerFragment then sets fromFcm to true.
      return super.extra("restartTuningInitialization", paramBoolean);
    }
    
    @Override
    public PostActivityStarter startForResult(int paramInt)
    {
      // Routing picks the first target available: support fragment, then platform fragment, then
      // an Activity context. A non-Activity context uses startActivity, so no result is delivered.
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
  }
}
