/*
 * Shows purchasable add-ons in a grid with one RecyclerView section per product type, backed by
 * the shared ProductCatalog. Tapping a price button goes through storeItemListener to
 * showPurchaseDialog, which opens PurchaseConfirmDialog with this fragment as its target and
 * request code 1. Confirming comes back through onActivityResult and completePurchase, which shows
 * an indefinite progress snackbar and runs purchaseItem on a background thread. When the catalog
 * reports a change through storeModelListener, onPurchaseFinished dismisses the snackbar and
 * rebinds that product's row. A non-null purchaseSnackbar is the lock that blocks new purchases,
 * item clicks and reset while one is running.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.List;
import java.util.Locale;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.convert.AvatarColors;
import jp.selvedex.mle.soundtune.convert.ClickGuard;
import jp.selvedex.mle.soundtune.convert.CustomTabLauncher;
import jp.selvedex.mle.soundtune.convert.ToastUtils;
import jp.selvedex.mle.soundtune.model.ProductCatalog;
import jp.selvedex.mle.soundtune.widget.AvatarDrawable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * A fragment representing a list of Items.
 * <p />
 * Activities containing this fragment MUST implement the {@link StoreFragmentListener}
 * interface.
 */
@EFragment(R.layout.fragment_addon_store)
public class AddonStoreFragment extends Fragment {

// Fragment overrides
//-----------------------------------------------------------------------------

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity becomes the listener; a context that does not implement
        // StoreFragmentListener fails at attach time with a RuntimeException.
        if (context instanceof StoreFragmentListener) {
            listener = (StoreFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement InteractionListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled, the code showPurchaseDialog gives PurchaseConfirmDialog,
        // which always supplies an intent carrying the product id under "id".
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            int id = data.getIntExtra("id", ProductCatalog.Product.unassignedId);
            // A missing "id" extra falls back to unassignedId and is ignored, so no purchase
            // starts without a real product id.
            if (id != ProductCatalog.Product.unassignedId) {
                completePurchase(id);
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the column count for the new orientation, e.g. portrait to landscape changes
        // 1 to 2, and resizes only when the count actually differs.
        spanCount = spanCountFor(newConfig.orientation);
        // Relies on the GridLayoutManager that setupViews installed.
        GridLayoutManager gridLayoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
        if (gridLayoutManager.getSpanCount() != spanCount) {
            gridLayoutManager.setSpanCount(spanCount);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // store is only set in setupViews; unregistering stops catalog callbacks from touching
        // this fragment's views after they are gone.
        if (store != null) {
            store.removeListener(storeModelListener);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Every call site checks listener for null, so events after detach are dropped.
        listener = null;
    }

// interfaces
//-----------------------------------------------------------------------------
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface StoreFragmentListener {

        /**
         * Within this fragment, transitions is always the single-element array holding the item's
         * image view.
         */
        void onItemClicked(int productId, @Nullable View[] transitions);

        /**
         * Called for each id cleared by the debug reset and again after a finished purchase
         * refreshes its row.
         */
        void onItemReset(int productId);

        /**
         * Triggered by the buy button, and only while no purchase is in progress.
         */
        void handleDrivingState();

        void onOfferRequested();

        /** The detail page's close button. */
        void onDetailCloseClicked();
    }

// Internal types
//-----------------------------------------------------------------------------

    public interface StoreItemListener {

        /**
         * Bridge from a StoreSection back to the fragment; the fragment supplies
         * storeItemListener.
         */
        void onPurchaseRequested(int productId);

        void onItemClicked(int productId, @NonNull View[] transitions);

        /**
         * Returning null makes the section hide the price button for that product.
         */
        ProductCatalog.PurchaseState getPurchaseState(int productId);
    }

    /**
     * Represent a {@link ProductCatalog.Product} in a customized section of the RecyclerView
     */
    public static class StoreSection extends Section {

        /**
         * setupViews only passes non-empty lists; an empty list would leave title null and
         * headerColor 0.
         */
        StoreSection(@NonNull List<ProductCatalog.Product> list, @Nullable StoreItemListener listener) {
            super(SectionParameters.builder()
                    .itemResourceId(R.layout.fragment_addon_store_item)
                    .headerResourceId(R.layout.fragment_addon_store_header)
                    .build());

            if (list.size() > 0) {
                ProductCatalog.ProductType type = list.get(0).getType();
                this.title = type.displayName;
                // Alpha is forced to 255 so the header is opaque, e.g. 0x80FF0000 becomes
                // 0xFFFF0000.
                this.headerColor = ColorUtils.setAlphaComponent(type.color, 255);
            }

            this.items = list;
            this.listener = listener;
        }

        @Override
        public int getContentItemsTotal() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new StoreHeaderViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new StoreItemViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            StoreHeaderViewHolder headerViewHolder = (StoreHeaderViewHolder) holder;
            // The same color paints both the header bar and its title text.
            headerViewHolder.leaderView.setBackgroundColor(headerColor);
            headerViewHolder.nameText.setText(title);
            headerViewHolder.nameText.setTextColor(headerColor);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            StoreItemViewHolder itemViewHolder = (StoreItemViewHolder) holder;
            ProductCatalog.Product product = items.get(position);
            Context context = itemViewHolder.rootView.getContext();
            String priceText = product.getFormattedPrice();
            // Starts as None; with a listener the catalog's state replaces it, and any state other
            // than None shows its label in place of the price.
            ProductCatalog.PurchaseState state = ProductCatalog.PurchaseState.None;
            if (listener != null) {
                state = listener.getPurchaseState(product.getId());
                if (state != null && state != ProductCatalog.PurchaseState.None) {
                    priceText = context.getString(state.labelRes);
                }
            }
            // A sort order of 0 selects a circular letter avatar from the title's first character,
            // e.g. "Bass" gives "B"; any other value is used directly as a drawable resource id.
            if (product.getSortOrder() == 0) {
                String letter = product.getTitle().substring(0, 1).toUpperCase();
                AvatarDrawable avatarDrawable = new AvatarDrawable.IconDrawableBuilder(context)
                        .text(letter)
                        .textSizeDp(24)
                        .solidColor(0xFFFFFFFF)
                        .shape(AvatarDrawable.AvatarShape.CIRCLE)
                        .color(AvatarColors.colorFor(letter))
                        .build3();
                itemViewHolder.image.setImageDrawable(avatarDrawable);
            } else {
                itemViewHolder.image.setImageResource(product.getSortOrder());
            }
            itemViewHolder.title.setText(product.getTitle());
            itemViewHolder.detail.setText(product.getDescription());
            if (state != null) {
                itemViewHolder.priceButton.setText(priceText);
                itemViewHolder.priceButton.setTextColor(headerColor);
                // getCurrent takes the drawable for the button's current state; the stroke is
                // drawn only when that drawable is a GradientDrawable.
                applyStroke(context, itemViewHolder.priceButton.getBackground().getCurrent(), headerColor);
                // Only products in state None stay clickable, so pending or bought items cannot be
                // requested again.
                itemViewHolder.priceButton.setEnabled((state == ProductCatalog.PurchaseState.None));
                // A new listener is set on every bind because holders are recycled and must
                // capture the product now bound.
                itemViewHolder.priceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPurchaseRequested(product.getId());
                        }
                    }
                });
            } else {
                // INVISIBLE keeps the button's space so the row layout does not shift.
                itemViewHolder.priceButton.setVisibility(View.INVISIBLE);
            }
            // Gives each image a per-product transition name, e.g. id 7 gives "image7";
            // Locale.ENGLISH keeps the digits ASCII.
            itemViewHolder.image.setTransitionName(String.format(Locale.ENGLISH,"image%d", product.getId()));
            final View[] views = new View[] { itemViewHolder.image };
            itemViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClicked(product.getId(), views);
                    }
                }
            });
        }

        /**
         * Linear scan returning the product's position within this section, or -1 when absent.
         */
        public int indexOfItem(int productId) {
            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i).getId() == productId) {
                    return i;
                }
            }
            return -1;
        }

        private void applyStroke(Context context, Drawable drawable, int color) {
            if (drawable instanceof GradientDrawable) {
                // Stroke width is 1dp truncated to pixels: density 2.0 gives 2px, density 1.5
                // gives 1px.
                float density = context.getResources().getDisplayMetrics().density;
                ((GradientDrawable) drawable).setStroke((int) (1 * density), color);
            }
        }
        private class StoreHeaderViewHolder extends RecyclerView.ViewHolder {

            private final View leaderView;
            private final TextView nameText;

            StoreHeaderViewHolder(View view) {
                super(view);
                leaderView = view.findViewById(R.id.leaderView);
                nameText = view.findViewById(R.id.nameText);
            }
        }

        private class StoreItemViewHolder extends RecyclerView.ViewHolder {

            public final View rootView;
            public final ImageView image;
            public final TextView title;
            public final TextView detail;
            public final Button priceButton;

            public StoreItemViewHolder(View view) {
                super(view);
                rootView = view;
                image = view.findViewById(R.id.contentImage);
                title = view.findViewById(R.id.contentText);
                detail = view.findViewById(R.id.detailText);
                priceButton = view.findViewById(R.id.priceButton);
            }
        }

        private int headerColor;
        private @Nullable String title;
        private List<ProductCatalog.Product> items;
        private StoreItemListener listener;
    }

    /**
     * Asks the user to confirm a purchase and reports the confirmed id to the target fragment.
     */
    public static class PurchaseConfirmDialog extends DialogFragment {

        /**
         * Id and name travel in the arguments bundle so they survive the dialog being recreated.
         */
        public static PurchaseConfirmDialog newInstance(int productId, @Nullable String productName) {
            PurchaseConfirmDialog f = new PurchaseConfirmDialog();
            Bundle args = new Bundle();
            args.putInt("id", productId);
            args.putString("name", productName);
            f.setArguments(args);
            return f;
        }

// Private data
//-----------------------------------------------------------------------------
        private DialogInterface.OnClickListener confirmListener =
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The cancel button shares this listener; only the positive button acts.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Fragment targetFragment = getTargetFragment();
                    // Skips delivery when the target fragment is gone or no longer attached to a
                    // host.
                    if (targetFragment != null && targetFragment.getHost() != null) {
                        Intent intent = new Intent();
                        intent.putExtra("id", getArguments().getInt("id"));
                        // Calls the target's onActivityResult directly, with the request code
                        // given by setTargetFragment, i.e. 1 from showPurchaseDialog.
                        targetFragment.onActivityResult(
                                getTargetRequestCode(), Activity.RESULT_OK, intent);
                    }
                }
            }
        };

// Fragment overrides
//-----------------------------------------------------------------------------

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The message is the product name, which is null when the catalog had no such product.
            return new AlertDialog.Builder(getContext())
                .setTitle(R.string.purchase)
                .setMessage(getArguments().getString("name"))
                .setPositiveButton(R.string.purchase, confirmListener)
                .setNegativeButton(R.string.cancel, confirmListener).create();
        }
    }

// Private methods
//-----------------------------------------------------------------------------
    private int spanCountFor(int orientation) {
        // Portrait gets one column; landscape and any other orientation get two.
        return (orientation == Configuration.ORIENTATION_PORTRAIT) ? 1 : 2;
    }

    /**
     * Shows the offer panel if the catalog reports at least one available product.
     */
    private void updateOfferPanel() {
        // The offer panel is visible only while the catalog lists at least one available product.
        if (store.getAvailableProducts().size() > 0) {
            offerPanel.setVisibility(View.VISIBLE);
        } else {
            offerPanel.setVisibility(View.GONE);
        }
    }

    private void requestPurchase() {
        if (isPurchaseInProgress()) {
            // Only one purchase in progress at a time.
            return;
        }
        if (listener != null) {
            listener.handleDrivingState();
        }
    }

    private boolean isPurchaseInProgress() {
        // Set by showProgress(true) and cleared by showProgress(false), so it is true exactly
        // while the purchase snackbar is held.
        return purchaseSnackbar != null;
    }

// Application methods
//-----------------------------------------------------------------------------
    private void notifyItemClicked(int productId, @NonNull View[] transitions) {
        if (isPurchaseInProgress()) {
            // Only one purchase in progress at a time.
            return;
        }
        if (listener != null) {
            listener.onItemClicked(productId, transitions);
        }
    }

    void openTerms() {
        // Opens the terms page from a string resource through CustomTabLauncher.
        CustomTabLauncher.launchUrl(getContext(), Uri.parse(getString(R.string.url_addon_terms_and_conditions)));
    }

    @AfterViews
    void setupViews() {
        (store = ProductCatalog.getInstance(getContext())).addListener(storeModelListener);
        // Terms clicks go through a ClickGuard debounced listener rather than the plain click
        // path.
        termsButton.setOnClickListener(termsListener);
        updateOfferPanel();
        if (recyclerView != null) {
            Context context = recyclerView.getContext();
            spanCount = spanCountFor(context.getResources().getConfiguration().orientation);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, spanCount);
            // Attached before the adapter is set so headers are sized full-width from the first
            // layout.
            gridLayoutManager.setSpanSizeLookup(spanSizeLookup);
            recyclerView.setLayoutManager(gridLayoutManager);
            adapter = new SectionedRecyclerViewAdapter();
            // one section per product type that has products
            for (ProductCatalog.ProductType type : ProductCatalog.ProductType.values()) {
                List<ProductCatalog.Product> products = store.getProductsByType(type);
                if (products.size() > 0) {
                    adapter.addSection(type.displayName, new StoreSection(products, storeItemListener));
                }
            }
            recyclerView.setAdapter(adapter);
        }
    }

    @Click(R.id.buyButton)
    void onBuyClicked() {
        requestPurchase();
    }

    @Click(R.id.offerButton)
    void onOfferClicked() {
        if (listener != null) {
            listener.onOfferRequested();
        }
    }

    @Click(R.id.resetButton)
    void onResetClicked() {
        // Reset is ignored while a purchase is running so state is not cleared under it.
        if (isPurchaseInProgress()) {
            return;
        }

        ToastUtils.showToast(getContext(), "Purchase status reset. (for debug)", Toast.LENGTH_SHORT);

        // The catalog hands back the ids it cleared; every row is rebound so their labels revert,
        // and the host is told about each id.
        List<Integer> ids = store.consumePendingIds();

        adapter.notifyDataSetChanged();
        if (listener != null) {
            for (Integer id : ids) {
                listener.onItemReset(id);
            }
        }

        updateOfferPanel();
    }

    /**
     * Headers take the whole row and items one column: with spanCount 2, a header fills a row and
     * items sit two per row.
     */
    private GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            int sectionItemViewType = adapter.getSectionItemViewType(position);
            if ( sectionItemViewType != SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                return 1;
            }
            return spanCount;
        }
    };

    private ClickGuard.DebouncedClickListener termsListener = new ClickGuard.DebouncedClickListener() {
        @Override
        public void onViewClicked(View view) {
            openTerms();
        }
    };

    private StoreItemListener storeItemListener = new StoreItemListener() {
        @Override
        public void onItemClicked(int productId, @NonNull View[] transitions) {
            notifyItemClicked(productId, transitions);
        }

        @Override
        public ProductCatalog.PurchaseState getPurchaseState(int productId) {
            // Price labels and button state read the live purchase state from the catalog on each
            // bind.
            return store.getPurchaseState(productId);
        }

        @Override
        public void onPurchaseRequested(int productId) {
            showPurchaseDialog(productId);
        }
    };

    private ProductCatalog.Listener storeModelListener = new ProductCatalog.Listener() {
        @Override
        public void onProductChanged(int productId) {
            onPurchaseFinished(productId);
        }
    };

    @UiThread
    protected void onPurchaseFinished(int productId) {
        showProgress(false);
        refreshItem(productId);
    }

    /**
     * Progress is shown first so the lock is held before the background purchase starts.
     */
    private void completePurchase(int productId) {
        showProgress(true);
        purchaseItem(productId);
    }

    /**
     * Show a confirmation dialog.
     */
    private void showPurchaseDialog(int productId) {
        if (isPurchaseInProgress()) {
            // Only one purchase in progress at a time.
            return;
        }
        // A product missing from the catalog still opens the dialog, just without a name.
        ProductCatalog.Product product = store.getProductById(productId);
        PurchaseConfirmDialog dialog = PurchaseConfirmDialog.newInstance(productId,
                product != null ? product.getTitle() : null);
        // Request code 1 is the value onActivityResult checks for.
        dialog.setTargetFragment(this, 1);
        dialog.show(getParentFragmentManager(), null);
    }

    @Background
    protected void purchaseItem(int productId) {
        // Waits one second on the background thread before recording the purchase.
        try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
        // getProduct is the catalog's call that records the purchase and notifies its listeners.
        store.getProduct(productId);
    }

    /**
     * Notify the adapter that a layout item has been updated.
     * @param productId id of the product that was modified
     */
    private void refreshItem(int productId) {
        // Finds the section by the product type's displayName, the key setupViews used when adding
        // sections.
        String sectionId = store.getProductById(productId).getType().displayName;
        StoreSection section = (StoreSection) adapter.getSection(sectionId);
        int index = section.indexOfItem(productId);
        adapter.notifyItemChangedInSection(sectionId, index);

        if (listener != null) {
            // The host is told about the changed product after its row is refreshed.
            listener.onItemReset(productId);
        }
    }

    private void showProgress(boolean enabled) {
        if (enabled) {
            View view = getView();
            // LENGTH_INDEFINITE keeps the snackbar up until showProgress(false) dismisses it.
            purchaseSnackbar = Snackbar.make(view, R.string.purchase_in_progress, BaseTransientBottomBar.LENGTH_INDEFINITE);
            Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) purchaseSnackbar.getView();
            ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(true);
            float density = getContext().getResources().getDisplayMetrics().density;
            // The progress bar is 4dp tall, e.g. 12px at density 3, pinned to the top of the
            // snackbar.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(4 * density));
            layoutParams.gravity = Gravity.TOP;
            snackbarLayout.addView(progressBar, layoutParams);
            purchaseSnackbar.show();
        } else {
            // The lock is cleared only when the snackbar is still shown or queued.
            if (purchaseSnackbar != null && purchaseSnackbar.isShownOrQueued()) {
                purchaseSnackbar.dismiss();
                purchaseSnackbar = null;
            }
        }
    }

// Fields from dependency injection
//-----------------------------------------------------------------------------
    @ViewById(R.id.recyclerView)
    RecyclerView recyclerView;

    @ViewById(R.id.termsButton)
    Button termsButton;

    /**
     * Shown or hidden by updateOfferPanel depending on the catalog's available products.
     */
    @ViewById(R.id.offerPanel)
    View offerPanel;

    @InstanceState
    protected Integer[] purchasedIds;

    @FragmentArg protected int argMode;

// Private data
//-----------------------------------------------------------------------------
    private SectionedRecyclerViewAdapter adapter;
    /**
     * Mutable field controlled by device configuration.
     */
    private int spanCount;

    /**
     * State variable that may be used to lock the fragment.
     */
    private Snackbar purchaseSnackbar;

    /**
     * Backing data store.
     */
    private ProductCatalog store;
    /**
     * Callback assigned by client. May be null.
     */
    private StoreFragmentListener listener;
}
