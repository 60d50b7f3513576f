/*
 * Extends SharePageFragment with view binding, argument and saved-state handling, and a builder.
 * In onCreate, init_ registers with this instance's notifier, reads the arguments and then any
 * saved state, all before the parent's onCreate. After onViewCreated, onViewChanged binds the
 * views and calls setupViews. onSaveInstanceState and restoreSavedInstanceState_ keep the eight
 * configuration values across recreation under the same keys the builder writes. onDestroyView
 * releases every view reference.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.widget.SymbolButton;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SharePageFragmentState extends SharePageFragment implements BeanHolder, HasViews, OnViewChangedListener {
  public SharePageFragmentState() {
  }

  private View rootView;

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  private final Map<Class<?>, Object> beans = new HashMap<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swapping in onViewChangedNotifier_ makes the registration in init_ target this fragment; the
    // previous notifier comes back once super.onCreate returns.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Falls back to inflating fragment_share_page, with attachToRoot false, when the parent
    // supplies no view.
    rootView =  super.onCreateView(inflater, container, savedInstanceState);
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_share_page, container, false);
    }
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // After this, internalFindViewById returns null, and updateViews would fail on the nulled
    // fields until the views are bound again.
    rootView = null;
    titleText = null;
    bodyText = null;
    negativeText = null;
    positiveText = null;
    fileText = null;
    listView = null;
    alertButton = null;
    checkButton = null;
    extraButton = null;
    importImageView = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // These keys match restoreSavedInstanceState_ and the builder, so renaming one key means
    // renaming it everywhere.
    outState.putInt("title", titleRes);
    outState.putInt("body", bodyRes);
    outState.putInt("extra", extraRes);
    outState.putInt("negative", negativeRes);
    outState.putInt("positive", positiveRes);
    outState.putBoolean("file", showFile);
    outState.putBoolean("list", showList);
    outState.putInt("image", imageRes);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // Arguments are read first and saved state second, so after a recreation the saved values
    // overwrite the arguments.
    readArguments();
    restoreSavedInstanceState_(savedInstanceState);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Each lookup goes through internalFindViewById on rootView; an id absent from the layout
    // leaves its field null.
    titleText = ((TextView) hasViews.internalFindViewById(R.id.titleText));
    bodyText = ((TextView) hasViews.internalFindViewById(R.id.bodyText));
    negativeText = ((TextView) hasViews.internalFindViewById(R.id.negativText));
    positiveText = ((TextView) hasViews.internalFindViewById(R.id.positivText));
    fileText = ((TextView) hasViews.internalFindViewById(R.id.fileText));
    listView = ((ListView) hasViews.internalFindViewById(R.id.listView));
    alertButton = ((SymbolButton) hasViews.internalFindViewById(R.id.alert));
    checkButton = ((SymbolButton) hasViews.internalFindViewById(R.id.check));
    extraButton = ((Button) hasViews.internalFindViewById(R.id.extraButton));
    importImageView = ((ImageView) hasViews.internalFindViewById(R.id.importImageView));
    // setupViews runs last because it and updateViews dereference every bound field.
    setupViews();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Called after super.onViewCreated, when rootView has already been set by onCreateView.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static SharePageFragmentState.SharePageFragmentBuilder builder() {
    return new SharePageFragmentState.SharePageFragmentBuilder();
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    View view = rootView;
    if (view == null) {
      return null;
    }
    // Unchecked cast; a wrong view class fails at the explicit cast in onViewChanged.
    return ((T) view.findViewById(id));
  }

  @Override
  public <T> void putBean(Class<T> beanType, T instance) {
    // Same-type puts overwrite each other in the map.
    beans.put(beanType, instance);
  }

  @Override
  public <T> T getBean(Class<T> beanType) {
    return (T) beans.get(beanType);
  }

  private void readArguments() {
    Bundle args_ = getArguments();
    if (args_ != null) {
      // A missing key leaves the field at its default of 0 or false, which hides the related view.
      if (args_.containsKey("title")) {
        titleRes = args_.getInt("title");
      }
      if (args_.containsKey("body")) {
        bodyRes = args_.getInt("body");
      }
      if (args_.containsKey("extra")) {
        extraRes = args_.getInt("extra");
      }
      if (args_.containsKey("negative")) {
        negativeRes = args_.getInt("negative");
      }
      if (args_.containsKey("positive")) {
        positiveRes = args_.getInt("positive");
      }
      if (args_.containsKey("file")) {
        showFile = args_.getBoolean("file");
      }
      if (args_.containsKey("list")) {
        showList = args_.getBoolean("list");
      }
      if (args_.containsKey("image")) {
        imageRes = args_.getInt("image");
      }
    }
  }

  private void restoreSavedInstanceState_(Bundle savedInstanceState) {
    // On first creation there is no saved state, so the argument values stand.
    if (savedInstanceState == null) {
      return;
    }
    // getInt and getBoolean return 0 and false for missing keys, so a Bundle without these keys
    // resets the fields even when arguments set them.
    titleRes = savedInstanceState.getInt("title");
    bodyRes = savedInstanceState.getInt("body");
    extraRes = savedInstanceState.getInt("extra");
    negativeRes = savedInstanceState.getInt("negative");
    positiveRes = savedInstanceState.getInt("positive");
    showFile = savedInstanceState.getBoolean("file");
    showList = savedInstanceState.getBoolean("list");
    imageRes = savedInstanceState.getInt("image");
  }

  public static class SharePageFragmentBuilder extends FragmentBuilder<SharePageFragmentState.SharePageFragmentBuilder, SharePageFragment> {
    @Override
    public SharePageFragment build() {
      // Returns the subclass typed as SharePageFragment. args holds only the keys whose setters
      // were called.
      SharePageFragmentState fragment_ = new SharePageFragmentState();
      fragment_.setArguments(args);
      return fragment_;
    }

    public SharePageFragmentState.SharePageFragmentBuilder setBody(int param) {
      // Setters may run in any order; calling one twice keeps the last value.
      args.putInt("body", param);
      return this;
    }

    public SharePageFragmentState.SharePageFragmentBuilder setExtra(int param) {
      args.putInt("extra", param);
      return this;
    }

    public SharePageFragmentState.SharePageFragmentBuilder setNegative(int param) {
      args.putInt("negative", param);
      return this;
    }

    public SharePageFragmentState.SharePageFragmentBuilder setPositive(int param) {
      args.putInt("positive", param);
      return this;
    }

    public SharePageFragmentState.SharePageFragmentBuilder setImage(int param) {
      args.putInt("image", param);
      return this;
    }

    public SharePageFragmentState.SharePageFragmentBuilder setList(boolean param) {
      args.putBoolean("list", param);
      return this;
    }

    public SharePageFragmentState.SharePageFragmentBuilder setTitle(int param) {
      args.putInt("title", param);
      return this;
    }

    public SharePageFragmentState.SharePageFragmentBuilder setFile(boolean param) {
      args.putBoolean("file", param);
      return this;
    }
  }
}
