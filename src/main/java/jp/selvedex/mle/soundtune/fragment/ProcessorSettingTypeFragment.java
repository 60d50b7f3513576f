/*
 * Adds argument reading and view binding to SelectSettingTypeFragment. The builder stores a
 * processor id under settingProcessorId, and onCreate reads it into the inherited settingTypeId
 * before the parent's onCreate runs. While that happens, this fragment's own notifier is installed
 * so that init_ registers the fragment as the view listener. After onViewCreated the notifier
 * calls onViewChanged, which fills the six view fields the parent uses; onDestroyView nulls them
 * again.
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

public final class ProcessorSettingTypeFragment extends SelectSettingTypeFragment implements BeanHolder, HasViews, OnViewChangedListener {
  /**
   * Installed as the current notifier only during onCreate, so the registration in init_ attaches
   * to this instance.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  private View contentView_;

  private final Map<Class<?>, Object> beans_ = new HashMap<>();

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    readArguments();
  }

  public static ProcessorSettingTypeFragmentBuilder builder() {
    return new ProcessorSettingTypeFragmentBuilder();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The parent's onCreateView shown here inflates the same layout and returns it, so the inflate
    // below runs only when the parent returns null.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.fragment_select_setting_type, container, false);
    }
    return contentView_;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Binds the views here, which the lifecycle runs before the parent's onStart touches
    // loadingBar and viewPager.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static class ProcessorSettingTypeFragmentBuilder extends FragmentBuilder<ProcessorSettingTypeFragmentBuilder, SelectSettingTypeFragment> {

    /**
     * Stored under settingProcessorId but read back into settingTypeId;
     * SelectSettingTypeFragment.newInstance is the caller that sets it.
     */
    public ProcessorSettingTypeFragmentBuilder setSettingProcessorId(int settingProcessorId) {
      args.putInt("settingProcessorId", settingProcessorId);
      return this;
    }

    @Override
    public SelectSettingTypeFragment build() {
      ProcessorSettingTypeFragment fragment_ = new ProcessorSettingTypeFragment();
      fragment_.setArguments(args);
      return fragment_;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swap in, register, restore: the previous notifier comes back from the first call and is
    // reinstated after super.onCreate.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Nulled so the old views can be released; a new view is bound again through onViewCreated.
    contentView_ = null;
    headerLayout = null;
    bodyBackgroundLayout = null;
    bodyLayout = null;
    loadingBar = null;
    tabLayout = null;
    viewPager = null;
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return (contentView_ == null ? null : (T) contentView_.findViewById(id));
  }

  @Override
  public <T> T getBean(Class<T> key) {
    return (T) beans_.get(key);
  }

  @Override
  public <T> void putBean(Class<T> key, T value) {
    beans_.put(key, value);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    headerLayout = hasViews.internalFindViewById(R.id.header);
    bodyBackgroundLayout = hasViews.internalFindViewById(R.id.bodyBackground);
    bodyLayout = hasViews.internalFindViewById(R.id.body);
    // The loading indicator is looked up under the firestore_database_loading id.
    loadingBar = hasViews.internalFindViewById(R.id.firestore_database_loading);
    tabLayout = hasViews.internalFindViewById(R.id.tabLayout);
    viewPager = hasViews.internalFindViewById(R.id.viewPager);
  }

  /**
   * Without arguments or the key, settingTypeId keeps its default of 0.
   */
  private void readArguments() {
    Bundle args = getArguments();
    if (args != null) {
      if (args.containsKey("settingProcessorId")) {
        settingTypeId = args.getInt("settingProcessorId");
      }
    }
  }
}
