/*
 * Extends PermissionActivity with AndroidAnnotations view wiring. onCreate registers this activity
 * as the listener on its own notifier, runs the superclass onCreate, then sets the permission
 * layout. Setting any content view notifies the listener, and its only action is
 * registerStateReceiver, so the receiver is registered once the layout exists. The builder starts
 * the activity from a context, with or without a request code.
 */
package jp.selvedex.mle.soundtune.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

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
public final class PermissionActivity_
  extends PermissionActivity
  implements BeanHolder, HasViews, OnViewChangedListener
{
  private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();
  private final Map<Class<?>, Object> beans_ = new HashMap<>();
  
  private void init_(Bundle paramBundle)
  {
    // Must run while onCreate has this instance's notifier installed; otherwise the later layout
    // change would not call onViewChanged.
    OnViewChangedNotifier.registerOnViewChangedListener(this);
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
    // Swaps in this instance's notifier around init_ and super.onCreate, then restores the
    // previous one.
    OnViewChangedNotifier localOnViewChangedNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
    init_(paramBundle);
    super.onCreate(paramBundle);
    OnViewChangedNotifier.replaceNotifier(localOnViewChangedNotifier);
    // Comes after the notifier is restored; the overridden setContentView still notifies this
    // instance's own notifier.
    setContentView(R.layout.activity_permission);
  }
  
  @Override
  public void onViewChanged(HasViews paramHasViews)
  {
    // Repeats on every setContentView call, so a second layout change registers the receiver
    // again.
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
    // Notifying after the super call means the listener runs with the new layout in place.
    viewChangedNotifier_.notifyViewChanged(this);
  }
  
  public static PermissionActivityBuilder intentFor(Context paramContext)
  {
    return new PermissionActivityBuilder(paramContext);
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
  
  public static class PermissionActivityBuilder
    extends ActivityIntentBuilder<PermissionActivity_.PermissionActivityBuilder>
  {
    private androidx.fragment.app.Fragment supportFragment;
    private Fragment fragment;
    
    public PermissionActivityBuilder(Context paramContext)
    {
      super(paramContext, PermissionActivity_.class);
    }
    
    @Override
    public PostActivityStarter startForResult(int paramInt)
    {
      // Routing picks the first target available: support fragment, then platform fragment, then
      // an Activity context. A non-Activity context uses startActivity, so the request code is not
      // used.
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
