/*
 * Shows one catalog add-on (image, title, category, description and a price button) and runs the
 * purchase of it. Once the views are bound, initViews registers a catalog listener and fills every
 * view. A tap on the price button opens a confirm dialog that targets this fragment. An OK result
 * comes back through onActivityResult, which shows a progress snackbar and starts a background
 * purchase. When the catalog reports a change, the listener path hides the progress, refreshes
 * only the price button and notifies the host. The progressSnackbar field also serves as the
 * in-progress flag that blocks repeated taps.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.convert.AvatarColors;
import jp.selvedex.mle.soundtune.model.ProductCatalog;
import jp.selvedex.mle.soundtune.widget.AvatarDrawable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 選択されたアドオンの説明を表示し購入機能を提供するフラグメント。
 */
@EFragment(R.layout.fragment_addon_store_detail)
public class AddonDetailFragment extends Fragment {
    /**
     * Catalog product id used for every lookup in updateDetails and as the id passed to the
     * purchase.
     */
    @FragmentArg
    protected int addonId;

    /**
     * When true, the price button is hidden instead of showing a price or a purchase state.
     */
    @FragmentArg
    protected boolean owned;

    /**
     * Only the first entry is used, as the image's transition name for the shared-element
     * animation; null leaves the name unset.
     */
    @FragmentArg
    protected String[] screenshotUrls;
    @ViewById(R.id.contentImage)
    ImageView contentImage;

    @ViewById(R.id.titleText)
    TextView titleText;

    @ViewById(R.id.categoryText)
    TextView categoryText;

    @ViewById(R.id.priceButton)
    Button priceButton;

    @ViewById(R.id.scrollView)
    ScrollView scrollView;

    @ViewById(R.id.detailText)
    TextView detailText;

    /**
     * Host callback set in onAttach and cleared in onDetach, so every call through it is
     * null-checked.
     */
    private AddonStoreFragment.StoreFragmentListener interactionListener;
    /**
     * Set in initViews; updateDetails, startPurchase and doPurchase assume it is already assigned.
     */
    private ProductCatalog addonStore;

    @AfterViews
    void initViews() {
        addonStore = ProductCatalog.getInstance(getContext());
        // Paired with removeListener in onDestroyView.
        addonStore.addListener(storeListener);

        if (screenshotUrls != null) {
            contentImage.setTransitionName(screenshotUrls[0]);
        }

        refreshContent();

        // コンテンツロードが完了したので前画面の遷移アニメーションを開始
        getActivity().supportStartPostponedEnterTransition();
        scrollView.setOnTouchListener(touchListener);
    }
    /**
     * Full redraw: the price button plus the image, texts and type colors. Used both on first bind
     * and after a configuration change.
     */
    private void refreshContent() {
        updateDetails(true);
    }

    @Click(R.id.closeButton)
    void onCloseClicked() {
        if (interactionListener != null) {
            interactionListener.onDetailCloseClicked();
        }
    }

    @Click(R.id.priceButton)
    void onPriceClicked() {
        // A snackbar that is still set means a purchase is running, so a second tap is ignored
        // instead of opening another confirm dialog.
        if (isPurchasing()) {
            return;
        }
        startPurchase(addonId);
    }

    /**  ストアの変更通知を受けるリスナ */
    private ProductCatalog.Listener storeListener = new ProductCatalog.Listener() {
        @Override
        public void onProductChanged(int productId) {
            // Any product change, not only this add-on, ends the progress display and refreshes
            // the button. productId is passed through to the host.
            onPurchaseFinished(productId);
        }
    };

    // タッチ開始時に親ビューがスクロールのタッチイベントを奪わないようにする。
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_DOWN is handled. Returning false lets the ScrollView still consume the
            // gesture itself.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
            }
            return false;
        }
    };

    private boolean isPurchasing() {
        // Turns false only after showProgress(false) has nulled the field.
        return progressSnackbar != null;
    }

    /* 購入中の進行表示 */
    private Snackbar progressSnackbar;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the dialog started in startPurchase is acted on. A cancel or any
        // other result leaves the screen unchanged.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == REQUEST_PURCHASE_CONFIRM)) {
            // -1 is the fallback when the extra is missing and is treated as no selection.
            int id = data.getIntExtra(ARG_PCHS_ID, -1);
            if (id != -1) {
                beginPurchase(id);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement StoreFragmentListener, otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof AddonStoreFragment.StoreFragmentListener) {
            interactionListener = (AddonStoreFragment.StoreFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement InteractionListener");
        }
    }

    /**
     * Re-inflates the same layout into the existing root, so the fragment instance and fields such
     * as progressSnackbar survive the change. Every view field is then rebound.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // フラグメントを書き換えずにビューだけ切り替える。
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup view = (ViewGroup) this.getView();
        // Old children are removed first; without this the new layout would be added next to the
        // old one.
        view.removeAllViewsInLayout();
        inflater.inflate(R.layout.fragment_addon_store_detail, view);

        Button closeButton = view.findViewById(R.id.closeButton);
        contentImage = view.findViewById(R.id.contentImage);
        titleText = view.findViewById(R.id.titleText);
        categoryText = view.findViewById(R.id.categoryText);
        priceButton = view.findViewById(R.id.priceButton);
        scrollView = view.findViewById(R.id.scrollView);
        detailText = view.findViewById(R.id.detailText);

        // The click and touch handlers were attached to the old views, so they must be set again
        // on the new ones.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });
        priceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPriceClicked();
            }
        });
        scrollView.setOnTouchListener(touchListener);

        // The newly inflated views are blank, so a full refresh is required.
        refreshContent();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The move transition animates the shared image from the previous screen; initViews later
        // starts the postponed enter transition.
        Transition move = TransitionInflater.from(getContext()).
                inflateTransition(android.R.transition.move);
        setSharedElementEnterTransition(move);
    }

    /**
     * Returns the image as the only shared element, or null before the views are bound.
     */
    public View[] getSharedElements() {
        if (contentImage != null) {
            return new View[]{contentImage};
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // addonStore is still null if the view was destroyed before initViews ran.
        if (addonStore != null)  {
            addonStore.removeListener(storeListener);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    /**
     * アドオンの内容を画面に表示する
     */
    private void updateDetails(boolean withContent) {
        // An unknown id leaves all views untouched.
        ProductCatalog.Product item = addonStore.getProductById(addonId);
        if (item == null) {
            return;
        }

        if (owned) {
            priceButton.setVisibility(View.INVISIBLE);
        } else {
            String defaultStr = item.getFormattedPrice();
            String text = defaultStr;

            ProductCatalog.PurchaseState state = addonStore.getPurchaseState(addonId);
            // Any state other than None replaces the price with that state's label and disables
            // the button until the catalog reports None again.
            if (state != ProductCatalog.PurchaseState.None) {
                text = getString(state.labelRes);
            }
            priceButton.setEnabled(state == ProductCatalog.PurchaseState.None);
            priceButton.setText(text);
        }

        if (withContent) {
            // Forces the type color fully opaque, so the category text, button text and stroke do
            // not inherit its alpha.
            int color = ColorUtils.setAlphaComponent(item.getType().color, 0xff);
            int id = item.getSortOrder();
            // A sort order of 0 draws a circular letter avatar. Any other value is used directly
            // as a drawable resource id.
            if (id == 0) {
                String text = item.getTitle();
                // For example, the title "reverb" gives "R", and the avatar color comes from
                // AvatarColors.colorFor("R").
                String nameText = text.substring(0, 1).toUpperCase();
                AvatarDrawable avatarDrawable = new AvatarDrawable.IconDrawableBuilder(getContext())
                        .text(nameText)
                        .textSize(24.0F)
                        .solidColor(0xffffffff)
                        .shape(AvatarDrawable.AvatarShape.CIRCLE)
                        .color(AvatarColors.colorFor(nameText)).build3();

                contentImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                contentImage.setImageDrawable(avatarDrawable);
            } else {
                contentImage.setImageResource(id);
            }

            titleText.setText(item.getTitle());
            categoryText.setText(item.getType().displayName);
            categoryText.setTextColor(color);
            priceButton.setTextColor(color);

            Context ctx = getContext();
            // getCurrent picks the drawable for the background's current state. Only a
            // GradientDrawable receives the stroke.
            applyStroke(ctx, priceButton.getBackground().getCurrent(), color);

            detailText.setText(item.getDescription());
        }
    }

    /**
     * Extra key and request code shared by startPurchase and onActivityResult.
     */
    private static final String ARG_PCHS_ID = "id";
    private static final int REQUEST_PURCHASE_CONFIRM = 1;
    /**
     * 「購入」ボタン押下時に実行される。購入するアドオン内容を確認するダイアログを表示させる。
     * ダイアログで確定されると、購入処理はこの画面で実行される。
     */
    private void startPurchase(int productId) {
        ProductCatalog.Product item = addonStore.getProductById(productId);
        // A missing product still opens the dialog, with a null name.
        String productName = item != null ? item.getTitle() : null;

        PurchaseConfirmDialogFragment dialog =
                PurchaseConfirmDialogFragment.newInstance(productId, productName);
        // The target-fragment link routes the dialog's result back into onActivityResult with
        // REQUEST_PURCHASE_CONFIRM.
        dialog.setTargetFragment(this, REQUEST_PURCHASE_CONFIRM);
        dialog.show(getParentFragmentManager(), null);
    }

    // 進行表示を出してから購入処理を開始する
    private void beginPurchase(int productId) {
        // The snackbar is set before the background call, so isPurchasing blocks new taps for the
        // whole purchase.
        showProgress(true);
        doPurchase(productId);
    }

    private void showProgress(boolean visible) {
        if (visible) {
            // Indefinite length keeps the snackbar up until onPurchaseFinished dismisses it.
            progressSnackbar = Snackbar.make(this.getView(), R.string.purchase_in_progress, Snackbar.LENGTH_INDEFINITE);
            ViewGroup view = (ViewGroup) progressSnackbar.getView();
            ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);

            bar.setIndeterminate(true);
            // The bar is 4dp high, for example 8 px at density 2.0, and sits at the top of the
            // snackbar view.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    (int) (4 * getContext().getResources().getDisplayMetrics().density));
            lp.gravity = Gravity.TOP;

            view.addView(bar, lp);
            progressSnackbar.show();
        } else {
            if (progressSnackbar != null && progressSnackbar.isShownOrQueued()) {
                // Dismissing and nulling the field is what lets onPriceClicked start a purchase
                // again.
                progressSnackbar.dismiss();
                progressSnackbar = null;
            }
        }
    }

    private void applyStroke(Context ctx, Drawable current, int color) {
        if (current instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) current;

            // The stroke width is 1dp converted to pixels and truncated; at density 1.5 that gives
            // 1 px.
            gd.setStroke((int) (1 * ctx.getResources().getDisplayMetrics().density),
                    color);
        }
    }

    @UiThread
    protected void onPurchaseFinished(int promptId) {
        showProgress(false);
        // false refreshes only the price button and leaves the image and texts as they are.
        updateDetails(false);
        if (interactionListener != null) {
            interactionListener.onItemReset(promptId);
        }
    }

    /**
     * Runs off the UI thread. The one-second sleep delays the catalog call, and an interrupt is
     * only printed before the purchase continues.
     */
    @Background
    protected void doPurchase(int promptId) {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // getProduct is the catalog's call that records the purchase and notifies its listeners.
        addonStore.getProduct(promptId);
    }
}
