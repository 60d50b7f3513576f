/*
 * Subclass of GetStartedFragment that wires the AndroidAnnotations view plumbing and binds the
 * get-started button to onGetStartedClicked. In onCreate it registers itself on its own
 * OnViewChangedNotifier. onCreateView then keeps the content view, and onViewCreated fires the
 * notifier, whose call to onViewChanged attaches the click listener. The content view is held only
 * from onCreateView to onDestroyView, and view lookups return null outside that span. Instances
 * come from the nested builder, which hands its arguments bundle to the fragment.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GetStartedFragment2 extends GetStartedFragment
    implements BeanHolder, HasViews, OnViewChangedListener {

  private View contentView_;

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  /* (non-Javadoc)
   * @see jp.selvedex.mle.soundtune.fragment.GetStartedFragment#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // This notifier is made the static current one so the registration in init_ lands on it. The
    // previous notifier is put back afterwards, so other components keep theirs.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(
        onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  /* (non-Javadoc)
   * @see jp.selvedex.mle.soundtune.fragment.GetStartedFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A view from the superclass wins. The layout is inflated here only when super returns null,
    // and it is not attached to the container because the fragment manager attaches it.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.fragment_get_started, container, false);
    }
    return contentView_;
  }

  /* (non-Javadoc)
   * @see jp.selvedex.mle.soundtune.fragment.GetStartedFragment#onDestroyView()
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clearing the reference makes internalFindViewById return null once the view is torn down.
    contentView_ = null;
  }

  /* (non-Javadoc)
   * @see org.androidannotations.api.bean.BeanHolder#getBean(java.lang.Class)
   */
  private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getBean(Class<T> beanClass) {
    // Returns null for a class never stored through putBean; putBean replaces any earlier bean of
    // the same class.
    return (T) beans_.get(beanClass);
  }

  /* (non-Javadoc)
   * @see org.androidannotations.api.bean.BeanHolder#putBean(java.lang.Class, T)
   */
  @Override
  public <T> void putBean(Class<T> beanClass, T bean) {
    beans_.put(beanClass, bean);
  }

  /* (non-Javadoc)
   * @see org.androidannotations.api.view.HasViews#internalFindViewById(int)
   */
  @Override
  public <T extends View> T internalFindViewById(int id) {
    return (contentView_ == null)? null : (T) contentView_.findViewById(id);
  }

  /* (non-Javadoc)
   * @see androidx.fragment.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
   */
  @Override
  public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The registered onViewChanged runs only now that the view exists, so the button lookup can
    // find it.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static GetStartedFragmentBuilder newBuilder() {
    return new GetStartedFragmentBuilder();
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  /* (non-Javadoc)
   * @see org.androidannotations.api.view.OnViewChangedListener#onViewChanged(org.androidannotations.api.view.HasViews)
   */
  @Override
  public void onViewChanged(HasViews hasViews) {
    View view_;
    view_ = hasViews.internalFindViewById(R.id.igsGetStartedButton);
    // If the layout lacks the button, no click handler is set.
    if (view_ != null) {
      view_.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          GetStartedFragment2.this.onGetStartedClicked();
        }
      });
    }
  }

  public static class GetStartedFragmentBuilder extends FragmentBuilder<GetStartedFragmentBuilder, GetStartedFragment> {

    @Override
    public GetStartedFragment build() {
      // Always creates this subclass, typed as the base class, so callers get the view wiring.
      GetStartedFragment _fragment = new GetStartedFragment2();
      _fragment.setArguments(args);
      return _fragment;
    }
  }
}
