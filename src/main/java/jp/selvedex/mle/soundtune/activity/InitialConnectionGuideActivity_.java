/*
 * Extends ConnectionGuideActivity with AndroidAnnotations view wiring. onCreate registers this
 * activity as its own view-changed listener, runs the superclass onCreate, then sets the guide
 * layout, which triggers onViewChanged. That callback binds the two text views, makes the close
 * button call unregisterStateReceiver, and then calls registerStateReceiver. No extras or saved
 * state are read or written, and the builder starts the activity from a plain context.
 */
package jp.selvedex.mle.soundtune.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
public final class InitialConnectionGuideActivity_
  extends ConnectionGuideActivity
  implements BeanHolder, HasViews, OnViewChangedListener
{
  private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();
  private final Map<Class<?>, Object> beans_ = new HashMap<>();
  
  /**
   * Only listener registration happens here. It must run while onCreate has this instance's
   * notifier installed, or the layout change would reach no listener.
   */
  private void init_(Bundle paramBundle)
  {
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
    // Swaps in this instance's notifier for the span of init_ and super.onCreate, then restores
    // the previous one so listeners of other instances are not affected.
    OnViewChangedNotifier localOnViewChangedNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
    init_(paramBundle);
    super.onCreate(paramBundle);
    OnViewChangedNotifier.replaceNotifier(localOnViewChangedNotifier);
    // Setting the layout after super.onCreate fires onViewChanged with the views already in place.
    setContentView(R.layout.activity_initial_connection_guide);
  }
  
  @Override
  public void onViewChanged(HasViews paramHasViews)
  {
    // findViewById gives null for an id missing from the current layout, so these fields can be
    // null after a different layout is set.
    aspTextView = ((TextView)paramHasViews.internalFindViewById(R.id.aspTextView));
    contentTextView = ((TextView)paramHasViews.internalFindViewById(R.id.contentTextView));
    View localView = paramHasViews.internalFindViewById(R.id.closeButton);
    // If the layout has no close button, no click handler is attached, but the receiver is still
    // registered below.
    if (localView != null) {
      localView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View paramAnonymousView)
        {
          InitialConnectionGuideActivity_.this.unregisterStateReceiver();
        }
      });
    }
    // Called after every view change, so each setContentView call registers the receiver again.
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
    // Notifying after the super call lets onViewChanged find the views just set.
    viewChangedNotifier_.notifyViewChanged(this);
  }
  
  public static InitialConnectionGuideActivityBuilder intentFor(Context paramContext)
  {
    return new InitialConnectionGuideActivityBuilder(paramContext);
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
  
  public static class InitialConnectionGuideActivityBuilder
    extends ActivityIntentBuilder<InitialConnectionGuideActivity_.InitialConnectionGuideActivityBuilder>
  {
    private androidx.fragment.app.Fragment supportFragment;
    private Fragment fragment;
    
    public InitialConnectionGuideActivityBuilder(Context paramContext)
    {
      super(paramContext, InitialConnectionGuideActivity_.class);
    }
    
    @Override
    public PostActivityStarter startForResult(int paramInt)
    {
      // With an Activity context, the result returns to that activity's onActivityResult with the
      // given request code. Any other context starts the activity without a result.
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
