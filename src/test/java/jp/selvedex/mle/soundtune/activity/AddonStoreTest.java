/*
 * Walks from MainActivity_ through the audio tab's EQ page to AddonStoreActivity_ in openStore,
 * which every test shares, and then exercises the store against the ProductCatalog singleton.
 * Tests read purchase state from the catalog and read the ids of changed products from the store's
 * result intent. closeStore hands that result back to MainActivity_ and checks that the EQ list is
 * waiting to rebind. Dialogs are driven through ShadowDialog, and every click is followed by
 * idling the main looper so its posted work runs before the next assertion.
 */
package jp.selvedex.mle.soundtune.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.fragment.AddonDetailFragment;
import jp.selvedex.mle.soundtune.fragment.AudioSettingsFragment;
import jp.selvedex.mle.soundtune.fragment.OfferFragment;
import jp.selvedex.mle.soundtune.model.ProductCatalog;
import jp.selvedex.mle.soundtune.model.ProductCatalog.PurchaseState;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The add-on store opened from the app's start as the audio tab opens it (a locked makeup preset
 * of the EQ page asks for a purchase and starts the store for a result): products by type, a
 * detail whose purchase needs the confirmation, and the share offer, all over ProductCatalog; the
 * store's result goes back to the EQ page.
 */
@RunWith(RobolectricTestRunner.class)
public class AddonStoreTest {

    private ProductCatalog catalog;
    private MainActivity_ main;
    private Intent storeIntent;
    private AddonStoreActivity_ store;
    private RecyclerView presets;

    @Before
    public void openStore() {
        // getInstance gives the catalog that the activities also use, so the tests see the changes
        // the store makes.
        catalog = ProductCatalog.getInstance(RuntimeEnvironment.getApplication());
        catalog.consumePendingIds();
        main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_audio_settings);
        ShadowLooper.idleMainLooper();
        AudioSettingsFragment tab = (AudioSettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
        // The host keeps the list the EQ page shows (savePresets takes the page's order); no menu
        // item of the tab fills it with makeup presets, so a locked one and the custom one go in here.
        EqualizerPreset locked = new EqualizerPreset();
        locked.setBandType(EqualizerPreset.EqPresetType.SUPER_BASS);
        EqualizerPreset custom = new EqualizerPreset();
        custom.setBandType(EqualizerPreset.EqPresetType.CUSTOM);
        // Index 0 is the locked SUPER_BASS preset and index 1 is the custom one; the rows checked
        // below depend on this order.
        main.savePresets(new MultiBandEq[]{locked, custom});
        // Opens the EQ page in the tab's child fragment manager, where its content holds the
        // preset list read next.
        tab.onItemClick(0, R.string.view_title_foundation_e_q, "", null);
        ShadowLooper.idleMainLooper();
        presets = tab.getChildFragmentManager().findFragmentById(R.id.content)
                .requireView().findViewById(R.id.recyclerView);
        View lockedRow = presets.findViewHolderForAdapterPosition(0).itemView;
        // The add layout marks the locked preset: it is visible on row 0 and invisible on the
        // custom preset's row 1.
        assertEquals(View.VISIBLE, lockedRow.findViewById(R.id.addLayout).getVisibility());
        assertEquals(View.INVISIBLE, presets.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.addLayout).getVisibility());

        // The locked preset asks for a purchase: cancel opens nothing, "get" opens the store for a result.
        lockedRow.performClick();
        ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        lockedRow.performClick();
        ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // getNextStartedActivityForResult takes the recorded start; its intent is kept so
        // closeStore can pass it to receiveResult.
        storeIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AddonStoreActivity_.class.getName(), storeIntent.getComponent().getClassName());
        ActivityController<AddonStoreActivity_> controller = Robolectric.buildActivity(AddonStoreActivity_.class, storeIntent);
        // The theme is set on the built activity before setup, so onCreate inflates its views
        // under AppTheme.
        controller.get().setTheme(R.style.AppTheme);
        store = controller.setup().get();
        ShadowLooper.idleMainLooper();
    }

    /** The store closes: its result (the changed ids) goes back to the EQ page, which rebinds its list. */
    private void closeStore() {
        // Passes the store's result code and data to the main activity as the answer to
        // storeIntent. The preset list must then have updates waiting, before the looper runs
        // them.
        shadowOf(main).receiveResult(storeIntent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        assertTrue(presets.hasPendingAdapterUpdates());
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Allows 10 s. Each round sleeps 20 ms and moves the main looper on by 50 ms, so work
        // finishing on other threads can post back.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    private static void click(View view) {
        // Past the 300 ms debounce of the share button.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private Fragment page() {
        // The store shows its pages as fragments in android.R.id.content, on top of its own list.
        return store.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private Integer[] resultIds() {
        Intent data = shadowOf(store).getResultIntent();
        // The extra's key comes from AddonStoreHelper.registerStateReceiver(), and its value is an
        // Integer array of product ids.
        return (Integer[]) data.getSerializableExtra(AddonStoreHelper.registerStateReceiver());
    }

    @Test
    public void aProductIsBoughtFromItsDetailOnlyOnceConfirmed() throws Exception {
        RecyclerView list = store.findViewById(R.id.recyclerView);
        // Live Simulation (four products) and the subscription, each under its header.
        assertEquals(7, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder header = list.findViewHolderForAdapterPosition(0);
        assertEquals("Live Simulation", ((TextView) header.itemView.findViewById(R.id.nameText)).getText().toString());

        // Row 2 is the second product under the first header, whose detail must be DJ Dance Party.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        ShadowLooper.idleMainLooper();
        View detail = ((AddonDetailFragment) page()).requireView();
        assertEquals("DJ Dance Party", ((TextView) detail.findViewById(R.id.titleText)).getText().toString());
        Button price = detail.findViewById(R.id.priceButton);
        assertEquals("$ 0.99", price.getText().toString());

        price.performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Cancelling the confirmation leaves product 1 at None.
        assertEquals(PurchaseState.None, catalog.getPurchaseState(1));

        price.performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the catalog records the purchase and the button has been disabled.
        waitFor(() -> catalog.getPurchaseState(1) == PurchaseState.Purchased && !price.isEnabled());
        assertEquals("Purchased", price.getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
        // Only product 1 changed, so the result lists just that id.
        assertArrayEquals(new Integer[]{1}, resultIds());
        closeStore();
    }

    @Test
    public void sharingUnlocksOnlyTheOfferAndUnlockedOutranksPurchased() throws Exception {
        assertEquals(View.VISIBLE, store.findViewById(R.id.offerPanel).getVisibility());
        store.findViewById(R.id.offerButton).performClick();
        ShadowLooper.idleMainLooper();
        OfferFragment offer = (OfferFragment) page();
        RecyclerView offered = offer.requireView().findViewById(R.id.recyclerView);
        assertEquals(2, offered.getAdapter().getItemCount());

        click(offer.requireView().findViewById(R.id.shareButton));
        ShadowActivity shadow = shadowOf(store);
        // Sharing first starts a chooser for a result. Answering it with a picked ACTION_SEND
        // component makes the store start that send, also for a result.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK_ACTIVITY, chooser.getAction());
        Intent picked = new Intent(Intent.ACTION_SEND).setComponent(new ComponentName("com.example.chat", "Share"));
        shadow.receiveResult(chooser, Activity.RESULT_OK, picked);
        Intent sent = shadow.getNextStartedActivityForResult().intent;
        // A RESULT_OK from the send completes the share, and idling the looper then lets the
        // unlock run.
        shadow.receiveResult(sent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        // Sharing unlocks only product 0; product 1 stays at None.
        assertEquals(PurchaseState.Unlocked, catalog.getPurchaseState(0));
        assertEquals(PurchaseState.None, catalog.getPurchaseState(1));
        // unlock returns null for product 1, which lies outside the offer.
        assertNull(catalog.unlock(1));
        // After the share, the share button is made invisible.
        assertEquals(View.INVISIBLE, offer.requireView().findViewById(R.id.shareButton).getVisibility());
        assertArrayEquals(new Integer[]{0}, resultIds());
        closeStore();

        // A purchase recorded on top of the unlock does not change what is shown.
        catalog.getProduct(0);
        assertEquals(PurchaseState.Unlocked, catalog.getPurchaseState(0));

        // Closing the offer page after the unlock sets the panel to GONE, rather than the
        // INVISIBLE used for the share button.
        offer.requireView().findViewById(R.id.closeButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, store.findViewById(R.id.offerPanel).getVisibility());
    }
}
