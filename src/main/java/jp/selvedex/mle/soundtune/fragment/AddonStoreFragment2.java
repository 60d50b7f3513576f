/*
 * Extends AddonStoreFragment with AndroidAnnotations wiring. It reads the "addonId" argument into
 * argMode, saves and restores purchasedIds across recreation, binds views and click handlers, and
 * moves purchase work between threads. During onCreate it installs its own notifier so that init_
 * registers the fragment as a view listener. onCreateView keeps the root view that
 * internalFindViewById searches, and onViewCreated fires onViewChanged, which looks up the views
 * and ends in setupViews. purchaseItem runs the inherited purchase on a background thread, while
 * onPurchaseFinished hands the inherited completion back to the UI thread.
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

public final class AddonStoreFragment2 extends AddonStoreFragment implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Listeners registered while onCreate has this notifier installed are kept here; init_ adds
     * the fragment itself, and onViewCreated notifies them.
     */
    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Set in onCreateView and cleared in onDestroyView, so view lookups outside that span return
     * null.
     */
    private View rootView_;
    /**
     * Beans are keyed by their class: putBean overwrites an earlier value for the same class, and
     * getBean returns null for a class that was never put.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    public static AddonStoreFragmentBuilder newBuilder() {
        return new AddonStoreFragmentBuilder();
    }

    @Override
    public <T> T getBean(Class<T> key) {
        return (T) beans_.get(key);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Covers calls before onCreateView or after onDestroyView, when there is no hierarchy to
        // search.
        if (rootView_ == null) {
            return null;
        }
        return rootView_.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener adds to whichever notifier is current, so swapping first
        // ties this fragment's registration to viewChangedNotifier_. The previous notifier is put
        // back only after super.onCreate has run.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null view from the parent class wins; fragment_addon_store is inflated only when
        // the parent returns null.
        rootView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView_ == null) {
            rootView_ = inflater.inflate(R.layout.fragment_addon_store, container, false);
        }
        return rootView_;
    }

    @Override
    public void onDestroyView() {
        // The bound views are dropped after the parent's teardown, so no stale widgets are kept
        // until the next onViewChanged binds them again.
        super.onDestroyView();
        rootView_ = null;
        termsButton = null;
        offerPanel = null;
        recyclerView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the "dirtyIds" key, which is the same key restoreDirtyIds_ reads back in
        // onCreate.
        outState.putSerializable("dirtyIds", this.purchasedIds);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Runs once per view creation, after onViewCreated; any missing id leaves its field null,
        // and setupViews runs after the listeners are attached.
        termsButton = hasViews.internalFindViewById(R.id.termsButton);
        offerPanel = hasViews.internalFindViewById(R.id.offerPanel);
        recyclerView = hasViews.internalFindViewById(R.id.recyclerView);
        View view_offerButton = hasViews.internalFindViewById(R.id.offerButton);
        View view_resetButton = hasViews.internalFindViewById(R.id.resetButton);
        View view_buyButton = hasViews.internalFindViewById(R.id.buyButton);
        if (view_offerButton != null) {
            view_offerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddonStoreFragment2.this.onOfferClicked();
                }
            });
        }
        if (view_resetButton != null) {
            view_resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddonStoreFragment2.this.onResetClicked();
                }
            });
        }
        if (view_buyButton != null) {
            view_buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddonStoreFragment2.this.onBuyClicked();
                }
            });
        }
        setupViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires only after the parent's onViewCreated has finished, so view binding and setupViews
        // always follow the parent's own view setup.
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    private void init_(Bundle savedInstanceState) {
        // Runs while onCreate has viewChangedNotifier_ installed, so this registration lands there
        // and the later notifyViewChanged reaches this fragment.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Arguments are read before super.onCreate, so argMode already holds the builder's addonId
        // when the parent's onCreate runs.
        readArguments_();
        restoreDirtyIds_(savedInstanceState);
    }

    private void readArguments_() {
        Bundle args = getArguments();
        // Without arguments, or without the "addonId" key, argMode keeps the value it already had.
        if (args != null) {
            if (args.containsKey("addonId")) {
                argMode = args.getInt("addonId");
            }
        }
    }

    private void restoreDirtyIds_(Bundle savedInstanceState) {
        // A first creation has no saved state, so purchasedIds is left unchanged.
        if (savedInstanceState == null) {
            return;
        }
        // Restores the array written by onSaveInstanceState; if nothing was stored under the key,
        // getSerializable yields null and purchasedIds becomes null.
        this.purchasedIds = (Integer[]) savedInstanceState.getSerializable("dirtyIds");
    }

    @Override
    protected void onPurchaseFinished(final int itemId) {
        // Posts the inherited completion handling to the main thread with no delay, so a caller on
        // any thread can report a finished purchase.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddonStoreFragment2.super.onPurchaseFinished(itemId);
            }
        }, 0L);
    }

    @Override
    protected void purchaseItem(final int itemId) {
        // The inherited purchase runs off the main thread and this method returns at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    AddonStoreFragment2.super.purchaseItem(itemId);
                } catch (Throwable e) {
                    // Any throwable from the purchase goes to the process's default
                    // uncaught-exception handler rather than ending inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * setAddonId writes the key that readArguments_ looks for, and build returns an
     * AddonStoreFragment2 typed as its parent, so the argument is always read.
     */
    public static class AddonStoreFragmentBuilder extends FragmentBuilder<AddonStoreFragmentBuilder, AddonStoreFragment> {

        public AddonStoreFragmentBuilder setAddonId(int addonId) {
            args.putInt("addonId", addonId);
            return this;
        }

        @Override
        public AddonStoreFragment build() {
            AddonStoreFragment2 fragment_ = new AddonStoreFragment2();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
