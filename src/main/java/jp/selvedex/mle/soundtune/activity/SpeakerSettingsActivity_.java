/*
 * Launches and binds the speaker editor: the static intent(Fragment) builder puts the bank index
 * on the intent, onCreate copies it into bankIndex before the base onCreate and sets the layout,
 * and the resulting view notification binds the toolbar and tab bar and runs setupViews.
 */
package jp.selvedex.mle.soundtune.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("Registered")
public final class SpeakerSettingsActivity_
  extends SpeakerSettingsBaseActivity
  implements BeanHolder, HasViews, OnViewChangedListener
{
  private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();
  private final Map<Class<?>, Object> beans_ = new HashMap<>();
  
  private void init_(Bundle paramBundle)
  {
    // Extras come first, so bankIndex is set before anything in the base onCreate runs.
    injectExtras_();
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }
  
  /**
   * An absent "bankIndex" extra keeps the field's current value.
   */
  private void injectExtras_()
  {
    Bundle bundle = getIntent().getExtras();
    if (bundle != null)
    {
      if (bundle.containsKey("bankIndex")) {
        bankIndex = bundle.getInt("bankIndex");
      }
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
    // While init_ registers, this activity's notifier stands in for the static one, so the
    // registration lands on viewChangedNotifier_; the old notifier is restored after
    // super.onCreate.
    OnViewChangedNotifier localOnViewChangedNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
    init_(paramBundle);
    super.onCreate(paramBundle);
    OnViewChangedNotifier.replaceNotifier(localOnViewChangedNotifier);
    // Setting the layout triggers onViewChanged through the notifier, which is how setupViews
    // first runs.
    setContentView(R.layout.activity_speaker_settings);
  }
  
  /**
   * setupViews runs once the toolbar and the tabs are bound.
   */
  @Override
  public void onViewChanged(HasViews paramHasViews)
  {
    // Both fields are bound before setupViews, which uses them at once.
    toolbar = ((Toolbar)paramHasViews.internalFindViewById(R.id.toolbar));
    tabLayout = ((TabLayout)paramHasViews.internalFindViewById(R.id.tabLayout));
    setupViews();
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
    // Each overload notifies, so any content change binds the views and runs setupViews again.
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
  
  @Override
  public void setIntent(Intent paramIntent)
  {
    super.setIntent(paramIntent);
    // A new intent overwrites bankIndex only if it carries the key; the bank already picked in
    // setupViews is not fetched again here.
    injectExtras_();
  }
  
  /**
   * Builds an intent for this activity from a support fragment, so results return to that
   * fragment.
   */
  public static IntentBuilder_ intent(Fragment paramFragment)
  {
    return new IntentBuilder_(paramFragment);
  }
  
  public static class IntentBuilder_
    extends ActivityIntentBuilder<SpeakerSettingsActivity_.IntentBuilder_>
  {
    private Fragment supportFragment;
    
    public IntentBuilder_(Fragment paramFragment)
    {
      // The fragment must be attached: its activity is the context the intent is built with.
      super(paramFragment.getActivity(), SpeakerSettingsActivity_.class);
      supportFragment = paramFragment;
    }
    
    @Override
    public PostActivityStarter startForResult(int paramInt)
    {
      // The only constructor always sets supportFragment, so the first branch is the one taken; it
      // starts without lastOptions, and the result goes to the fragment's onActivityResult.
      if (supportFragment != null) {
        supportFragment.startActivityForResult(intent, paramInt);
      } else if ((context instanceof Activity)) {
        ActivityCompat.startActivityForResult((Activity)context, intent, paramInt, lastOptions);
      } else {
        context.startActivity(intent, lastOptions);
      }
      return new PostActivityStarter(context);
    }
    
    public SpeakerSettingsActivity_.IntentBuilder_ bankIndex(int bankIndex)
    {
      // Stored under the key injectExtras_ reads.
      return super.extra("bankIndex", bankIndex);
    }
  }
}
