/*
 * Subclass of AddonStoreActivity that supplies the AndroidAnnotations plumbing. During onCreate it
 * makes its own view-change notifier current, registers itself with it, restores the changedIds
 * list from the saved bundle, and only then lets the parent create. onSaveInstanceState writes the
 * same list back under the same key, so the two methods must keep that key in step. A nested
 * builder launches the activity from a support fragment so that the result returns to that
 * fragment, and beans are kept in a per-instance map.
 */
package jp.selvedex.mle.soundtune.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("Registered")
public final class AddonStoreActivity_
  extends AddonStoreActivity
  implements BeanHolder, HasViews, OnViewChangedListener
{
  /**
   * Made current only for the span of onCreate, so that listeners registered in that span attach
   * to this activity and not to whichever notifier was current before.
   */
  private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Per-activity bean store keyed by class; getBean gives null for a class that was never put.
   */
  private final Map<Class<?>, Object> beans_ = new HashMap<>();
  
  private void init_(Bundle paramBundle)
  {
    // Registers with the notifier that onCreate made current just before calling this, so the
    // order in onCreate must stay as it is.
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    restoreState(paramBundle);
  }
  
  /**
   * A null bundle means a fresh start and leaves changedIds empty.
   */
  private void restoreState(Bundle paramBundle)
  {
    if (paramBundle == null) {
      return;
    }
    // Reads the list that onSaveInstanceState wrote under the same key; a bundle without that key
    // gives null, which then replaces whatever changedIds held.
    changedIds = paramBundle.getIntegerArrayList("changedIds");
  }
  
  @Override
  public <T> T getBean(Class<T> paramClass)
  {
    // The unchecked cast holds because putBean only ever stores a value under its own class.
    return (T)beans_.get(paramClass);
  }
  
  @Override
  public <T extends View> T internalFindViewById(int paramInt)
  {
    return findViewById(paramInt);
  }
  
  /**
   * No layout is set: the pages go straight into the window's content.
   */
  @Override
  public void onCreate(Bundle paramBundle)
  {
    // replaceNotifier hands back the notifier that was current, so it can be put back at the end;
    // init_ must run while ours is current.
    OnViewChangedNotifier localOnViewChangedNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
    init_(paramBundle);
    super.onCreate(paramBundle);
    // Puts the earlier notifier back so that registrations made later are not routed to this
    // activity.
    OnViewChangedNotifier.replaceNotifier(localOnViewChangedNotifier);
  }
  
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    // Stored after the parent's state under the key restoreState reads, so a re-created activity
    // gets the same list back.
    paramBundle.putIntegerArrayList("changedIds", changedIds);
  }
  
  @Override
  public void onViewChanged(HasViews paramHasViews)
  {
  }
  
  @Override
  public <T> void putBean(Class<T> paramClass, T paramT)
  {
    beans_.put(paramClass, paramT);
  }
  
  /**
   * Builds an intent for this activity from a support fragment; the fragment must be attached,
   * since its activity becomes the launch context.
   */
  public static AddonStoreActivityBuilder intent(Fragment paramFragment)
  {
    return new AddonStoreActivityBuilder(paramFragment);
  }
  
  public static class AddonStoreActivityBuilder
    extends ActivityIntentBuilder<AddonStoreActivity_.AddonStoreActivityBuilder>
  {
    private Fragment supportFragment;
    
    public AddonStoreActivityBuilder(Fragment paramFragment)
    {
      // The fragment's activity becomes the launch context, which is why the fragment has to be
      // attached when the builder is made.
      super(paramFragment.getActivity(), AddonStoreActivity_.class);
      supportFragment = paramFragment;
    }
    
    /**
     * The result goes back to the fragment the builder was made from.
     */
    @Override
    public PostActivityStarter startForResult(int paramInt)
    {
      supportFragment.startActivityForResult(intent, paramInt);
      // The returned starter wraps the builder's context, which is the fragment's activity.
      return new PostActivityStarter(context);
    }
  }
}
