/*
 * Subclass of HandlePickerDialogFragment that does the view binding, argument injection and state
 * saving for the handle field. In onCreate it registers itself on its own notifier and reads
 * handle from the arguments, then from any saved state. onViewCreated fires the notifier, and
 * onViewChanged looks up the radios and the Done button, attaches their click handlers and then
 * runs setupViews. The builder writes handle under the same key injectFragmentArguments reads, and
 * onSaveInstanceState writes it under the key restoreState reads.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile.SteeringSide;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * 車種の操舵 (左/右) を選択するフラグメント.
 */
public final class HandlePickerDialogFragmentImpl extends HandlePickerDialogFragment
    implements BeanHolder, HasViews, OnViewChangedListener {

  private View contentView_;

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  /* (non-Javadoc)
   * @see jp.selvedex.mle.soundtune.fragment.HandlePickerDialogFragment#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swapping in this fragment's notifier makes the registration in init_ attach to it. The
    // previous notifier is restored after super.onCreate.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(
        onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  /* (non-Javadoc)
   * @see jp.selvedex.mle.soundtune.fragment.HandlePickerDialogFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      // Inflated only when the superclass returned no view, and not attached to the container
      // here.
      contentView_ = inflater.inflate(R.layout.fragment_handle_picker_dialog, container, false);
    }
    return contentView_;
  }

  /* (non-Javadoc)
   * @see jp.selvedex.mle.soundtune.fragment.HandlePickerDialogFragment#onDestroyView()
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    contentView_ = null;
    // The radio fields are cleared along with the content view; onViewChanged assigns them again
    // for the next view.
    leftRadio = null;
    rightRadio = null;
  }

  /* (non-Javadoc)
   * @see org.androidannotations.api.bean.BeanHolder#getBean(java.lang.Class)
   */
  private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getBean(Class<T> beanClass) {
    // Returns null for a class never stored through putBean.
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
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static HandlePickerDialogFragmentBuilder builder() {
    return new HandlePickerDialogFragmentBuilder();
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // Arguments are applied before saved state, so a restored value wins. For example, with an
    // argument of LEFT and a saved RIGHT, handle ends as RIGHT.
    injectFragmentArguments();
    restoreState(savedInstanceState);
  }

  /**
   * 状態を復帰する.
   *
   * @param savedInstanceState
   *          設定した状態保存用のデータ
   */
  private void restoreState(Bundle savedInstanceState) {
    if (savedInstanceState == null) {
      // With no saved state the argument value stays.
      return ;
    }
    // A bundle without the key sets handle to null.
    handle = (SteeringSide) savedInstanceState.getSerializable("handle");
  }

  /**
   * フラグメント生成時に受け取った引数をもとに初期化する.
   */
  private void injectFragmentArguments() {
    final Bundle args = getArguments();
    // Without the key, handle keeps its current value.
    if ((args != null) && (args.containsKey("handle"))) {
      handle = (SteeringSide) args.getSerializable("handle");
    }
  }

  /* (non-Javadoc)
   * @see jp.selvedex.mle.soundtune.fragment.HandlePickerDialogFragment#onSaveInstanceState(android.os.Bundle)
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the current selection so restoreState can bring it back after recreation.
    outState.putSerializable("handle", handle);
  }

  /* (non-Javadoc)
   * @see org.androidannotations.api.view.OnViewChangedListener#onViewChanged(org.androidannotations.api.view.HasViews)
   */
  @Override
  public void onViewChanged(HasViews hasViews) {
    final View view_leftRadio = hasViews.internalFindViewById(R.id.handleLeftRadio);
    final View view_rightRadio = hasViews.internalFindViewById(R.id.handleRightRadio);
    final View view_doneButton = hasViews.internalFindViewById(R.id.doneButton);
    leftRadio = (RadioButton) view_leftRadio;
    rightRadio = (RadioButton) view_rightRadio;
    // Each handler is attached only if its view was found in the layout.
    if (leftRadio != null) {
      leftRadio.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          HandlePickerDialogFragmentImpl.this.onHandleSelected(view);
        }
      });
    }
    if (rightRadio != null) {
      rightRadio.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          HandlePickerDialogFragmentImpl.this.onHandleSelected(view);
        }
      });
    }
    if (view_doneButton != null) {
      view_doneButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          HandlePickerDialogFragmentImpl.this.onDoneClicked();
        }
      });
    }
    // setupViews runs last because it reads leftRadio and rightRadio, which must be assigned above
    // first.
    setupViews();
  }

  public static class HandlePickerDialogFragmentBuilder extends FragmentBuilder<HandlePickerDialogFragmentBuilder, HandlePickerDialogFragment> {

    @Override
    public HandlePickerDialogFragment build() {
      HandlePickerDialogFragment _fragment = new HandlePickerDialogFragmentImpl();
      _fragment.setArguments(args);
      return _fragment;
    }

    public HandlePickerDialogFragmentBuilder setHandle(SteeringSide handle) {
      // Stored under the key that injectFragmentArguments reads when the fragment is created.
      args.putSerializable("handle", handle);
      return this;
    }
  }
}
