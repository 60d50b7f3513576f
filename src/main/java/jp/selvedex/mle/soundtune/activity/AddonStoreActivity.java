/*
 * Hosts the store pages in android.R.id.content. The first list page is added on creation; every
 * later page replaces the one shown and goes on the back stack, so back returns to the one before.
 * Fragment callbacks arrive through StoreFragmentListener. Each change of state updates changedIds
 * and sets the activity result again, so the result always carries the ids changed so far.
 */
package jp.selvedex.mle.soundtune.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mle.soundtune.fragment.AddonStoreDetailFragment;
import jp.selvedex.mle.soundtune.fragment.AddonStoreFragment;
import jp.selvedex.mle.soundtune.fragment.AddonStoreFragment2;
import jp.selvedex.mle.soundtune.fragment.OfferFragment;
import jp.selvedex.mle.soundtune.fragment.OfferFragmentWrapper;
import jp.selvedex.mle.soundtune.model.ProductCatalog;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;

/**
 * The add-on store: the list of products by type, a product's detail and the share offer, each a
 * page over the one before. The ids of the add-ons whose state changed here go back to the opener
 * as the result (under {@link AddonStoreHelper#registerStateReceiver()}). Annotated class; the
 * generated subclass AddonStoreActivity_ is the one registered and launched.
 */
@SuppressLint("Registered")
@EActivity
public class AddonStoreActivity extends BaseActivity implements AddonStoreFragment.StoreFragmentListener {

    /**
     * The generated subclass saves and restores this list with the instance state, so the ids
     * survive recreation of the activity.
     */
    @InstanceState
    protected ArrayList<Integer> changedIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the pages, so the first page is added only
        // once.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, AddonStoreFragment2.newBuilder().build())
                    .commit();
        }
        // The result is set at once, so an opener gets RESULT_OK with an empty array even when
        // nothing changes.
        setChangedResult();
    }

    private void setChangedResult() {
        Intent data = new Intent();
        // The ids go as an Integer array under the key that registerStateReceiver returns.
        data.putExtra(AddonStoreHelper.registerStateReceiver(), changedIds.toArray(new Integer[0]));
        setResult(RESULT_OK, data);
    }

    private void showPage(Fragment page, @Nullable View[] transitions) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true);
        if (transitions != null) {
            for (View view : transitions) {
                // Each view is shared under its own transition name, so it should have one set.
                transaction.addSharedElement(view, view.getTransitionName());
            }
        }
        transaction.replace(android.R.id.content, page).addToBackStack(null).commit();
    }

    // AddonStoreFragment.StoreFragmentListener

    /** Opens the product's detail page. */
    @Override
    public void onItemClicked(int productId, @Nullable View[] transitions) {
        // The same names go to the detail page, so its views can take them and pair with the
        // shared views.
        String[] names = null;
        if (transitions != null) {
            names = new String[transitions.length];
            for (int i = 0; i < transitions.length; i++) {
                names[i] = transitions[i].getTransitionName();
            }
        }
        showPage(AddonStoreDetailFragment.builder().setAddonId(productId).setTransitionNames(names).build(),
                transitions);
    }

    /** A product was bought, unlocked or reset: its id goes into the result. */
    @Override
    public void onItemReset(int productId) {
        // Each id is listed once, however often it changes.
        if (!changedIds.contains(productId)) {
            changedIds.add(productId);
        }
        setChangedResult();
    }

    /** The offer panel's buy button: the detail page of the first product on offer. */
    @Override
    public void handleDrivingState() {
        List<ProductCatalog.Product> offered = ProductCatalog.getInstance(this).getAvailableProducts();
        // When nothing is on offer, nothing opens.
        if (!offered.isEmpty()) {
            onItemClicked(offered.get(0).getId(), null);
        }
    }

    /** Opens the share offer, or closes it when it is the page shown. */
    @Override
    public void onOfferRequested() {
        // The check looks at the page shown now, so calling this again while the offer is open
        // closes it.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof OfferFragment) {
            getSupportFragmentManager().popBackStack();
        } else {
            showPage(OfferFragmentWrapper.builder().build(), null);
        }
    }

    /** Closes the detail page. */
    @Override
    public void onDetailCloseClicked() {
        // This pops whichever page is on top of the back stack.
        getSupportFragmentManager().popBackStack();
    }
}
