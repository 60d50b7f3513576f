/*
 * Builds an add-on detail screen on top of AddonDetailFragment. A builder packs the add-on id and
 * a string array into the argument bundle, and onCreate copies them into inherited fields. During
 * setup, onCreate installs this fragment's own OnViewChangedNotifier so that init_ registers it as
 * the listener. The notify call in onViewCreated then reaches onViewChanged, which looks up the
 * views, wires the close and price buttons and calls initViews. Purchases are split across
 * threads: doPurchase runs on a background executor and onPurchaseFinished is posted back to the
 * UI thread.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AddonStoreDetailFragment extends AddonDetailFragment implements BeanHolder, HasViews, OnViewChangedListener {
  /**
   * Per-instance notifier; onCreate makes it the current one only while init_ runs, so the
   * listener registration lands here rather than on a notifier held elsewhere.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  private View contentView_;

  /**
   * Class-keyed registry behind BeanHolder; getBean yields null for a class that was never stored.
   */
  private final Map<Class<?>, Object> beans_ = new HashMap<>();

  public static AddonStoreDetailFragmentBuilder builder() {
    return new AddonStoreDetailFragmentBuilder();
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    readArguments();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The parent may already supply a view; only when it returns null is the store detail layout
    // inflated here, and either way the result is kept so internalFindViewById can search it.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.fragment_addon_store_detail, container, false);
    }
    return contentView_;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Fires onViewChanged for the registered listener, which resolves views through
    // internalFindViewById against the contentView_ stored in onCreateView.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  /**
   * Setters chain and write into the builder's bundle; build attaches that bundle to a new
   * AddonStoreDetailFragment and returns it typed as the parent class.
   */
  public static class AddonStoreDetailFragmentBuilder extends FragmentBuilder<AddonStoreDetailFragmentBuilder, AddonDetailFragment> {

    public AddonStoreDetailFragmentBuilder setAddonId(int addonId) {
      args.putInt("addonId", addonId);
      return this;
    }

    public AddonStoreDetailFragmentBuilder setTransitionNames(String[] transitionNames) {
      args.putStringArray("transitionNames", transitionNames);
      return this;
    }

    @Override
    public AddonDetailFragment build() {
      AddonStoreDetailFragment fragment_ = new AddonStoreDetailFragment();
      fragment_.setArguments(args);
      return fragment_;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // replaceNotifier returns the notifier that was in effect, which is put back once setup ends;
    // init_ runs before super.onCreate so the argument fields are already filled when the parent's
    // onCreate runs.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Dropping the references lets the destroyed view tree be released; until the next
    // onCreateView, internalFindViewById returns null.
    contentView_ = null;
    contentImage = null;
    titleText = null;
    categoryText = null;
    priceButton = null;
    scrollView = null;
    detailText = null;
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
    contentImage = hasViews.internalFindViewById(R.id.contentImage);
    titleText = hasViews.internalFindViewById(R.id.titleText);
    categoryText = hasViews.internalFindViewById(R.id.categoryText);
    priceButton = hasViews.internalFindViewById(R.id.priceButton);
    scrollView = hasViews.internalFindViewById(R.id.scrollView);
    detailText = hasViews.internalFindViewById(R.id.detailText);
    // The close button is only needed for its listener, so it is not kept in a field; each
    // listener is skipped when its view is missing from the layout.
    View view_closeButton = hasViews.internalFindViewById(R.id.closeButton);
    if (view_closeButton!=null) {
      view_closeButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          onCloseClicked();
        }
      });
    }
    if (priceButton!=null) {
      priceButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          onPriceClicked();
        }
      });
    }
    // Runs last so the parent sees every view field already bound.
    initViews();
  }

  /**
   * Copies only the keys that are present, leaving the fields' current values otherwise; the
   * transitionNames key fills screenshotUrls and the readOnly key fills owned.
   */
  private void readArguments() {
    Bundle args = getArguments();
    if (args != null) {
      if (args.containsKey("addonId")) {
        addonId = args.getInt("addonId");
      }
      if (args.containsKey("transitionNames")) {
        screenshotUrls = args.getStringArray("transitionNames");
      }
      if (args.containsKey("readOnly")) {
        owned = args.getBoolean("readOnly");
      }
    }
  }

  @Override
  protected void onPurchaseFinished(final int id) {
    // Posts the parent's handling to the main thread with no delay, so it runs there whichever
    // thread reports the finished purchase.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AddonStoreDetailFragment.super.onPurchaseFinished(id);
      }
    }, 0L);
  }

  @Override
  protected void doPurchase(final int productId) {
    // The parent's purchase runs off the main thread with no delay, and doPurchase returns at
    // once, before the purchase completes.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          /*
           * When an exception is thrown, we catch it, and forward it
           * to the uncaught exception handler.
           */
          AddonStoreDetailFragment.super.doPurchase(productId);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }
}
