/*
 * Shows the catalog's available products, grouped by product type, in a sectioned grid, and offers
 * to unlock all of them through sharing. A share tap leads to startShare, which opens an
 * ACTION_PICK_ACTIVITY chooser with request code 1. The intent the user picks comes back in
 * onActivityResult and is launched with request code 2. When that activity returns, every
 * available product is unlocked, the listener is notified, and dirty becomes true. The dirty flag
 * decides the offer text and the share button's visibility. The hosting context must implement
 * StoreFragmentListener, which receives item clicks, resets and close requests.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.convert.ClickGuard;
import jp.selvedex.mle.soundtune.model.ProductCatalog;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_addon_store_offer)
public class OfferFragment extends Fragment {

    @ViewById(R.id.offerText)
    TextView offerText;
    @ViewById(R.id.shareButton)
    Button shareButton;

    @ViewById(R.id.recyclerView)
    RecyclerView recyclerView;

    /**
     * Holds 1 in portrait and 2 otherwise; the span lookup and onConfigurationChanged both read
     * it.
     */
    private int spanCount;
    // Section headers span the whole row, items take a single cell.
    private GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // This depends on initViews having stored adapter before layout runs. Example: in
            // landscape spanCount is 2, so a header fills the row and products sit two to a row.
            final int viewType = adapter.getSectionItemViewType(position);
            switch (viewType) {
                case SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER:
                    return spanCount;
                default:
                    return 1;
            }
        }
    };

    /**
     * Becomes true once sharing has completed and is kept across recreation; updateViews reads it.
     */
    @InstanceState
    protected boolean dirty;

    private AddonStoreFragment.StoreFragmentListener listener;

    private ProductCatalog model;

    private SectionedRecyclerViewAdapter adapter;

    /**
     * Share taps are routed to onShareRequested and from there to startShare.
     */
    private ClickGuard.DebouncedClickListener shareClickListener =
            new ClickGuard.DebouncedClickListener() {
        @Override
        public void onViewClicked(View v) {
            onShareRequested();
        }
    };

    private AddonStoreFragment.StoreItemListener itemListener = new AddonStoreFragment.StoreItemListener() {
        @Override
        public void onItemClicked(int key, View[] inTransitionViews) {
            // Item clicks from the store sections go to the host through notifyItemsSelected.
            notifyItemsSelected(key, inTransitionViews);
        }

        @Override
        public void onPurchaseRequested(int position) {
        }

        @Override
        public ProductCatalog.PurchaseState getPurchaseState(int position) {
            return null;
        }
    };


    private int spanCountFor(int orientation) {
        // ORIENTATION_PORTRAIT gives 1; landscape, or any other value, gives 2.
        int spanCount = (orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 2);
        return spanCount;
    }

    private void updateViews() {
        final boolean hasSectionsSelected = dirty;
        offerText.setText(hasSectionsSelected ? R.string.special_benefits_title_after_sharing : R.string.special_benefits_title_before_sharing);
        // INVISIBLE, unlike GONE, keeps the button's space, so the layout stays the same after
        // sharing.
        shareButton.setVisibility((hasSectionsSelected ? View.INVISIBLE : View.VISIBLE));
    }

    private void startShare() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(intent.EXTRA_SUBJECT, "Subject");
        intent.putExtra(intent.EXTRA_TEXT, "https://play.google.com/store/apps");

        List<Intent> targetShareIntents = new ArrayList<Intent>();
        List<ResolveInfo> resInfos = null;
        // The ResolveInfoFlags overload of queryIntentActivities exists only from API 33
        // (TIRAMISU); older releases take an int flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            resInfos = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0));
        } else {
            resInfos = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        }

        if (!resInfos.isEmpty()) {
            for (ResolveInfo info : resInfos) {
                Intent dummySharingIntent = new Intent(Intent.ACTION_SEND);
                dummySharingIntent.setType("text/plain");
                // Each copy takes the base intent's extras and is pinned to one resolved package,
                // so the chooser can list it as a separate entry.
                dummySharingIntent.putExtras(intent);

                String packageName = info.activityInfo.packageName.toLowerCase();
                dummySharingIntent.setPackage(packageName);
                targetShareIntents.add(dummySharingIntent);
            }
        }

        // ACTION_PICK_ACTIVITY returns the chosen intent instead of starting it; the result comes
        // back under request code 1.
        Intent chooser = new Intent(Intent.ACTION_PICK_ACTIVITY);
        chooser.putExtra(Intent.EXTRA_TITLE, getString(R.string.alert_title_unlock_with_sharing_feature));
        chooser.putExtra(Intent.EXTRA_INTENT, intent);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Intent[0]));
        startActivityForResult(chooser, 1);
    }

    private void markSectionsShared() {
        // model is assigned in initViews, so that method must have run before this one.
        ProductCatalog model =  this.model;
        final List<ProductCatalog.Product> products = model.getAvailableProducts();
        for (ProductCatalog.Product product : products) {
            int key = product.getId();
            // Each available product is unlocked, and the listener is told about each key; after
            // onDetach the listener is null and is skipped.
            model.unlock(key);
            AddonStoreFragment.StoreFragmentListener fragmentListener = listener;
            if (fragmentListener != null) {
                fragmentListener.onItemReset(key);
            }
        }
        // dirty is set only after every product has been unlocked.
        dirty = true;
    }

    void onShareRequested() {
        startShare();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 returns the intent the user picked, and it is started with code 2. Code 2 unlocks
        // the products whatever result code the share app returned.
        switch (requestCode) {
            case 1:
            if (resultCode == Activity.RESULT_OK){
                data.getComponent().flattenToShortString();
                startActivityForResult(data, 2);
            }
            break;
            case 2:
            markSectionsShared();
            updateViews();
            break;

            default:
            break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement StoreFragmentListener fails at attach time, not later.
        if (context instanceof AddonStoreFragment.StoreFragmentListener) {
            listener = (AddonStoreFragment.StoreFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement InteractionListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The new span count is applied to the layout manager only when it differs from the
        // current one.
        spanCount = spanCountFor(newConfig.orientation);

        RecyclerView recyclerView = this.recyclerView;
        GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
        int spanCount = layoutManager.getSpanCount();
        if (spanCount != this.spanCount) {
            layoutManager.setSpanCount(this.spanCount);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes the null checks in the other methods drop any callbacks that
        // arrive after detach.
        listener = null;
    }

    @Click(R.id.closeButton)
    void onCloseClicked() {
        AddonStoreFragment.StoreFragmentListener fragmentListener = listener;
        if (fragmentListener != null)
            fragmentListener.onOfferRequested();
    }

    @AfterViews
    void initViews() {
        // model is first obtained here; markSectionsShared depends on it.
        model = ProductCatalog.getInstance(getContext());
        shareButton.setOnClickListener(shareClickListener);
        updateViews();

        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView != null) {
            Context context = recyclerView.getContext();
            // The span count is taken from the current configuration, so a fragment created in
            // landscape starts with 2.
            spanCount = spanCountFor(context.getResources().getConfiguration().orientation);
            GridLayoutManager layoutManager = new GridLayoutManager(context, spanCount);
            layoutManager.setSpanSizeLookup(spanSizeLookup);
            recyclerView.setLayoutManager(layoutManager);

            SectionedRecyclerViewAdapter adapter = new SectionedRecyclerViewAdapter();
            // Sections follow the declaration order of ProductType, and a type with no available
            // products gets no header.
            for (ProductCatalog.ProductType productType : ProductCatalog.ProductType.values()) {
                List<ProductCatalog.Product> products = model.getAvailableProductsByType(productType);
                if (products.size() > 0) {
                    adapter.addSection(productType.displayName, new AddonStoreFragment.StoreSection(products, itemListener));
                }
            }
            recyclerView.setAdapter(adapter);

            // Stored so that spanSizeLookup can ask it for the view type at each position.
            this.adapter = adapter;
        }
    }

    private void notifyItemsSelected(int key, View[] transitionViews) {
        AddonStoreFragment.StoreFragmentListener listener = this.listener;
        if (listener != null) {
            listener.onItemClicked(key, transitionViews);
        }
    }
}
