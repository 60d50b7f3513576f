/*
 * Shows the settings menu for one bank as a grid of preview cards, with a header holding its
 * title, last-updated stamp and sync status. The host activity must implement InteractionListener
 * and the parent fragment LibraryBrowserListener. onAttach stores both and onDetach clears them,
 * so most methods return early when listener is null. initViews caches the bank from the host,
 * builds an ItemCollection from every MenuItemType, and hands its list to SettingsMenuAdapter,
 * with itemListener as the bridge back to the host. Index changes, activity results and rename
 * dialog results refresh the cached bank, the header and the cards, and sync and route actions do
 * nothing while the host reports busy.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.SettingsBankActivity;
import jp.selvedex.mle.soundtune.activity.SettingsBankActivity_;
import jp.selvedex.mle.soundtune.analytics.AnalyticsReporter;
import jp.selvedex.mle.soundtune.fonts.FontPaths;
import jp.selvedex.mle.soundtune.model.BandSettings;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.FaderBalance;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.widget.AvatarDrawable;
import jp.selvedex.mle.soundtune.widget.EqCurveDrawable;
import jp.selvedex.mle.soundtune.widget.FbPreview;
import jp.selvedex.mle.soundtune.widget.ScGearView;
import jp.selvedex.mle.soundtune.widget.SpCarView;
import jp.selvedex.mle.soundtune.widget.SymbolButton;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

/**
 * AudioRoute メニューフラグメント
 */
@EFragment(R.layout.fragment_audio_settings_menu)
@OptionsMenu(R.menu.audio_settings)
public class AudioSettingsMenuFragment extends Fragment implements IndexCallback, ToggleCallback {
    /**
     * The rename dialog is shown under this tag, so onToggled can find it again and dismiss it.
     */
    private static final String dialogTag = AppDialogs.TextInputDialogFragment.class.getName();

    /**
     * Contract the host activity must meet; onAttach throws otherwise. It supplies the bank being
     * shown, the editing, busy, sync and connection flags, and actions such as renaming, syncing
     * and rebuilding the bank with createBank.
     */
    public interface InteractionListener extends LibraryBrowserListener {
        void renameBank(String name);
        void notifyChanged();

        Bank createBank(boolean refreshSpeakerSettings);

        boolean isItemAvailable(DeqModelCatalog.DeqModel model);

        boolean isEditing();

        Bank getBank();

        CarProfile.SteeringSide getDisplayMode();

        boolean isBusy();
        boolean isSynced();
        boolean isAspConnected();
        void startSync();
    }

    /**
     * Each constant is one card. labelRes is both the card title and the id passed to onItemClick,
     * so the host tells cards apart by string resource id. buildMenuItemTypes copies values() in
     * order, so declaration order is the card order.
     */
    public enum MenuItemType {
        Calibration(R.string.view_title_source_calibration),
        EQ(R.string.view_title_foundation_e_q),
        FaderBalance(R.string.view_title_fader_balance),
        Speaker(R.string.view_title_speaker_settings),
        DataLock(R.string.button_data_lock);

        MenuItemType(int resid) {
            this.labelRes = resid;
        }
        public final int labelRes;
    }

    /**
     * Keeps the items in input order plus an index by type. A duplicate type adds a second list
     * entry, while the map keeps only the last one.
     */
    public static class ItemCollection {
        /**
         * Inner, non-static class, so each instance belongs to an ItemCollection and is created
         * through one, as the constructor below does.
         */
        public class MenuItem {
            MenuItem(MenuItemType type) {
                this.type = type;
            }
            public final MenuItemType type;
        }
        final List<MenuItem> items = new ArrayList<>();
        final Map<MenuItemType, MenuItem> itemsByType = new HashMap<>();

        ItemCollection(@NonNull MenuItemType[] itemTypes) {
            for (MenuItemType each : itemTypes) {
                addItem(new MenuItem(each));
            }
        }

        private void addItem(MenuItem item) {
            items.add(item);
            itemsByType.put(item.type, item);
        }
    }

    /**
     * Reads the bank and the host flags through the listener on every bind, so calling
     * notifyDataSetChanged is how the fragment refreshes the previews after the bank changes.
     */
    static class SettingsMenuAdapter extends RecyclerView.Adapter<SettingsMenuAdapter.MenuItemViewHolder> {
        private final List<ItemCollection.MenuItem> items;
        private final ItemActionListener listener;

        public SettingsMenuAdapter(List<ItemCollection.MenuItem> items, ItemActionListener listener) {
            this.items = items;
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public MenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_audio_settings_menu_item, parent, false);
            return new MenuItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final MenuItemViewHolder holder, int position) {
            // With no listener the holder is left as it was, and no click handler is attached.
            if (listener == null) {
                return;
            }

            holder.item = items.get(position);
            final Context context = holder.root.getContext();

            holder.contentText.setText(items.get(position).type.labelRes);

            Bank bank = listener.getBank();
            boolean isEditing = listener.isEditing();

            // True when either of these two models is supported; in that case the calibration card
            // is hidden.
            final boolean isMz = (listener.isSupported(DeqModelCatalog.DeqModel.DEQ_1000A_MZ) ||
                                  listener.isSupported(DeqModelCatalog.DeqModel.DEQ_1000A_MZ_MK2));
            final boolean locked = bank.getLocked();

            // Each case sizes the slot first, then returns before drawing a hidden card and before
            // the click handler is set. There is no default branch, and each of the five constants
            // has a case.
            switch (holder.item.type) {
                case Calibration: {
                        // Calibration is hidden for the models checked above and for locked banks.
                        holder.setSlotVisible(!isMz && !locked);
                        if (isMz || locked) {
                            return;
                        }
                        // The cancel state's availability drives both the gear drawable and the
                        // analyzed or unanalyzed label.
                        boolean analyzed = bank.getCancel().isAvailable();
                        ScGearView.GearDrawable gearDrawable = new ScGearView.GearDrawable(context);
                        gearDrawable.setLockon2(analyzed);
                        holder.imageView.setImageDrawable(gearDrawable);
                        holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        holder.imageView.setTransitionName("calibration");
                        holder.labelText.setText(analyzed ? R.string.calibration_analyzed : R.string.calibration_unanalyzed);
                        holder.labelText.setVisibility(View.VISIBLE);
                        break;
                    }
                case EQ: {
                        // EQ is hidden while editing and while the bank is locked.
                        holder.setSlotVisible(!isEditing && !locked);
                        if (isEditing || locked) {
                            return;
                        }
                        MultiBandEq eq = bank.getFoundationEq();
                        // The curve is the map entry keyed by the EQ's current bank, read through
                        // a raw List cast.
                        List curve = (List) eq.getBankMap().get(eq.getBank());
                        holder.imageView.setImageDrawable(EqCurveDrawable.create(context, curve));
                        holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        holder.imageView.setTransitionName("eq");
                        holder.labelText.setVisibility(View.INVISIBLE);
                        break;
                    }
                case FaderBalance: {
                        // Fader balance is the only card that stays visible whether the bank is
                        // locked or being edited.
                        holder.setSlotVisible(true);
                        FaderBalance fader = bank.getFaderBalance();
                        // Index 0 holds balance and index 1 holds fader; the centring loop below
                        // shifts both.
                        int[] values = new int[] { fader.getBalance(), fader.getFader() };
                        // A NETWORK speaker group shows balance only: the title changes and the
                        // fader is forced to zero before centring.
                        if (bank.getSpeakerLayout().getGroup() == SpeakerGroup.NETWORK) {
                            holder.contentText.setText(R.string.view_title_balance);
                            values[1] = 0;
                        }
                        // FbPreview expects values from 0 to getMax(), while the bank holds signed
                        // values around zero; adding half the range centres them. With its max of
                        // 30, a balance of -3 becomes 12 and a zeroed fader becomes 15.
                        for (int i = 0; i < 2; i++) {
                            values[i] += FbPreview.getMax() / 2;
                        }
                        FbPreview.FbPreviewDrawable drawable = new FbPreview.FbPreviewDrawable(context);
                        drawable.setValues(values);
                        holder.imageView.setImageDrawable(drawable);
                        holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        holder.imageView.setTransitionName("fader");
                        holder.labelText.setVisibility(View.INVISIBLE);
                        break;
                    }
                case Speaker: {
                        // Speaker is hidden only when the bank is locked, not while editing.
                        holder.setSlotVisible(!locked);
                        if (locked) {
                            return;
                        }
                        SpCarView.SpCarDrawable drawable = new SpCarView.SpCarDrawable(context);
                        drawable.applySpeakerLayout(bank.getSpeakerLayout());
                        // Speaker states are computed from the whole bank, and seat states from
                        // the listening position alone.
                        drawable.applySpeakerStates(BandSettings.DistanceCalculator.getSpeakerStates(bank));
                        drawable.applySeatStates(BandSettings.SpeakerTypes.fromPosition(
                            bank.getListeningPosition()
                        ).getSeatStates());
                        // Steering side comes from the host, or UNKNOWN through itemListener once
                        // the fragment is detached.
                        drawable.applyHandlePosition(listener.getDisplayMode());
                        holder.imageView.setImageDrawable(drawable);
                        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        holder.imageView.setTransitionName("speaker");
                        // Any group other than STANDARD gets the network label.
                        holder.labelText.setText(bank.getSpeakerLayout().getGroup() == SpeakerGroup.STANDARD ? R.string.speaker_mode_standard : R.string.speaker_mode_network);
                        holder.labelText.setVisibility(View.VISIBLE);
                        break;
                    }
                case DataLock: {
                        // Hidden only while editing. A locked bank that is not being edited
                        // therefore shows just the fader balance and data lock cards.
                        holder.setSlotVisible(!isEditing);
                        if (isEditing) {
                            return;
                        }
                        // show lock
                        holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
                        int iconColor;
                        // The two-argument, theme-aware getColor is used from S upward, and the
                        // one-argument form below that.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            iconColor = context.getResources().getColor(R.color.colorPrimary, context.getTheme());
                        } else {
                            iconColor = context.getResources().getColor(R.color.colorPrimary);
                        }
                        // The glyph follows the lock state. Text size converts the image view's
                        // fixed layout height from pixels to dp and scales it by 0.8; a 120 px
                        // height at density 2 gives 60 dp, so the text is 48 dp.
                        holder.imageView.setImageDrawable(new AvatarDrawable.IconDrawableBuilder(context)
                                .text(bank.getLocked() ? "\ue923" : "\ue922")
                                .solidColor(iconColor)
                                .textSizeDp(holder.imageView.getLayoutParams().height / context.getResources().getDisplayMetrics().density * 0.8f)
                                .typeface(Typeface.createFromAsset(context.getAssets(), FontPaths.getFontPath()))
                                .build3());
                        holder.labelText.setText(bank.getLocked() ? R.string.locked : R.string.unlocked);
                        break;
                    }
            }

            // Reports labelRes as the item id, with the image view as the shared element. The
            // transition names set above are what let the next screen animate from that view.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(holder.item.type.labelRes, new View[] { holder.imageView });
                }
            });
        }

        /**
         * item is reassigned on every bind, so a recycled holder always reports the card it
         * currently shows.
         */
        public class MenuItemViewHolder extends RecyclerView.ViewHolder {
            public ItemCollection.MenuItem item;
            public final View root;
            public final ImageView imageView;
            public final TextView contentText;
            public final TextView labelText;

            public MenuItemViewHolder(View view) {
                super(view);
                root = view;
                imageView = view.findViewById(R.id.imageView);
                contentText = view.findViewById(R.id.contentText);
                labelText = view.findViewById(R.id.labelText);
            }

            /**
             * Hidden cards stay in the adapter but get zero width and height, so the grid
             * collapses them. Visible cards fill the span width and wrap their height. The cast
             * requires the RecyclerView to use a StaggeredGridLayoutManager, as initViews sets.
             */
            public void setSlotVisible(boolean visible) {
                StaggeredGridLayoutManager.LayoutParams layoutParams =
                        (StaggeredGridLayoutManager.LayoutParams)root.getLayoutParams();
                if (visible) {
                    layoutParams.width = StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT;
                    layoutParams.height = StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT;
                } else {
                    layoutParams.height = 0;
                    layoutParams.width = 0;
                }
                root.setLayoutParams(layoutParams);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + contentText.getText() + "'";
            }
        }
    }

    /**
     * Passed unchanged, along with the clicked card's id, to both listeners.
     */
    @FragmentArg
    int bankIndex;

    /**
     * Set in onAttach and cleared in onDetach; null checks throughout guard calls made after
     * detach.
     */
    InteractionListener listener;
    private LibraryBrowserListener transitionListener;

    /**
     * Cached bank, read by the adapter through itemListener. It is refreshed in initViews,
     * onIndexChanged and after the settings bank activity returns.
     */
    private Bank bank;
    @ViewById(R.id.toolbar) Toolbar toolbar;
    @ViewById(R.id.titleText) TextView titleText;
    @ViewById(R.id.dateText) TextView dateText;
    @ViewById(R.id.aspButton) Button aspButton;
    @ViewById(R.id.syncButton) Button syncButton;
    @ViewById(R.id.syncStatus) SymbolButton syncStatus;
    @ViewById(R.id.recyclerView) RecyclerView recyclerView;
    @ViewById(R.id.saveButton) Button saveButton;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return null;
    }

    /**
     * Fails fast if the activity is not an InteractionListener or the parent fragment is not a
     * LibraryBrowserListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof InteractionListener)) {
            throw new RuntimeException(context.toString() + " must implement InteractionListener");
        }
        this.listener = (InteractionListener) context;

        Fragment parent = this.getParentFragment();
        if (!(parent instanceof LibraryBrowserListener)) {
            throw new RuntimeException(parent.toString() + " must implement IFragmentTransitionListener");
        }
        this.transitionListener = (LibraryBrowserListener) parent;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
        this.transitionListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsReporter.getInstance().reportScreen(AnalyticsReporter.ScreenName.processor_root_settings_menu);
    }

    /**
     * updateTitle returns early while bank is still null, so the title and header are filled only
     * once initViews has cached the bank.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        updateTitle();
    }

    /**
     * Both entering and leaving this menu use the platform fade transition.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setEnterTransition(TransitionInflater.from(getContext()).inflateTransition(android.R.transition.fade));
        setExitTransition(TransitionInflater.from(getContext()).inflateTransition(android.R.transition.fade));
    }

    /**
     * Uses one column in portrait and two for any other orientation. Moving items between spans
     * lets the grid close gaps left by collapsed cards.
     */
    @AfterViews
    void initViews() {
        if (listener == null) {
            return;
        }

        bank = listener.getBank();

        Configuration configuration = getActivity().getResources().getConfiguration();
        final int spanCount;
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                spanCount = 1;
                break;
            default:
                spanCount = 2;
                break;
        }
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(spanCount, RecyclerView.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new SettingsMenuAdapter(new ItemCollection(buildMenuItemTypes()).items, itemListener));
    }

    /**
     * Runs when the activity handles the change itself instead of being recreated. It reuses the
     * existing layout manager and only changes the span count when it differs, keeping the adapter
     * and scroll state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final int spanCount;
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                spanCount = 1;
                break;
            default:
                spanCount = 2;
                break;
        }
        StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager)recyclerView.getLayoutManager();
        if (layoutManager.getSpanCount() != spanCount) {
            layoutManager.setSpanCount(spanCount);
        }
    }

    /**
     * Returns every MenuItemType in declaration order. A new constant without a case in
     * onBindViewHolder would get a label and a click handler but no preview or slot sizing.
     */
    private MenuItemType[] buildMenuItemTypes() {
        List<MenuItemType> items = new ArrayList<>();
        for (int i=0; i<MenuItemType.values().length; i++) {
            items.add(MenuItemType.values()[i]);
        }
        return items.toArray(new MenuItemType[0]);
    }

    /**
     * Each menu item is looked up and skipped if the menu resource lacks it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), FontPaths.getFontPath());

        // icon for switching the settings bank
        MenuItem item = menu.findItem(R.id.menu_switch_settings_bank);
        if (item != null) {
            item.setIcon(new AvatarDrawable.IconDrawableBuilder(getContext())
                    .text("\ue951")
                    .solidColor(android.graphics.Color.WHITE)
                    .textSizeDp(24f)
                    .typeface(typeface)
                    .build3());
        }

        // update menu item for sync status
        item = menu.findItem(R.id.menu_sync_to_asp);
        if (item != null) {
            boolean aspConnected = listener.isAspConnected();
            // Processor banks are never tinted; other banks are tinted unless the status color is
            // colorEvenDarker.
            boolean isProcessor = bank.getBankType() == Bank.BankType.PROCESSOR;
            int iconColorRes = BandSettings.SyncStatusHelper.getStatusColor(
                bank.getBankType(),
                isSynchronized(), aspConnected
            );
            boolean isTinted = !isProcessor && iconColorRes != R.color.colorEvenDarker;
            int iconColor;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                iconColor = getResources().getColor(iconColorRes, getContext().getTheme());
            } else {
                iconColor = getResources().getColor(iconColorRes);
            }
            BandSettings.SyncStatusHelper.applyMenuItemColor(item, isTinted, iconColor);
        }

        // update enabled state for edit title
        item = menu.findItem(R.id.menu_edit_bank_title);
        if (item != null) {
            // Title editing is enabled only when BankUtils.canEdit allows it for the current bank.
            item.setEnabled(BandSettings.BankUtils.canEdit(bank));
        }
    }

    /**
     * Refreshes the toolbar title and the header from the cached bank.
     */
    @Override
    public void onReset() {
        updateTitle();
    }

    @OptionsItem(R.id.menu_sync_to_asp)
    void onSyncItemSelected() {
        runSync();
    }

    @OptionsItem(R.id.menu_edit_bank_title)
    void onEditTitleSelected() {
        showSettingsDialog();
    }

    /** The share sheet: its host exports the settings. */
    @OptionsItem(R.id.menu_share_settings)
    void onShareSelected() {
        ShareDialogFragment.newInstance(getString(R.string.td_exporter_menu_share)).show(getParentFragmentManager(), "share");
    }

    @Click(R.id.aspButton)
    void onAspButtonClick() {
        openRouteSettings();
    }

    @Click(R.id.syncButton)
    void onSyncButtonClick() {
        runSync();
    }

    /**
     * Processor banks open the route alert and other banks sync; both do nothing while the host is
     * busy.
     */
    @Click(R.id.saveButton)
    void onSaveButtonClick() {
        if (bank.getBankType() == Bank.BankType.PROCESSOR) {
            openRouteSettings();
        } else {
            runSync();
        }
    }

    /**
     * openSettingsBank and openCarSettings share one request code, so onActivityResult treats
     * their results alike.
     */
    @OptionsItem(R.id.menu_switch_settings_bank)
    void openSettingsBank() {
        Intent intent;
        intent = SettingsBankActivity_.intent(getContext()).get();
        startActivityForResult(intent, Request_OpenSettingsBank);
    }

    public void openCarSettings(boolean selection) {
        Intent intent;
        // true opens car selection and false opens car registration.
        SettingsBankActivity.StartTarget target = selection ? SettingsBankActivity.StartTarget.ToCarSelection : SettingsBankActivity.StartTarget.ToCarRegistration;
        intent = SettingsBankActivity_.intent(getContext()).target(target).get();
        startActivityForResult(intent, Request_OpenSettingsBank);
    }

    /**
     * Request codes that onActivityResult uses to tell the settings bank activity apart from the
     * rename dialog.
     */
    private static final int Request_OpenSettingsBank = 1;
    private static final int Request_ShowSettingsDialog = 2;

    /**
     * Only on expanding does this close the rename dialog, if it is showing, and any toolbar popup
     * menus; collapsing does nothing.
     */
    @Override
    public void onToggled(boolean expanded) {
        if (expanded) {
            FragmentManager fm = getParentFragmentManager();
            Fragment fragment = fm.findFragmentByTag(dialogTag);
            if (fragment instanceof DialogFragment) {
                AppDialogs.dismissIfShowing((DialogFragment) fragment);
            }
            toolbar.dismissPopupMenus();
        }
    }

    /**
     * Bridges the adapter to the fragment. A click goes to the parent fragment and to the host
     * with bankIndex and an empty string, and each call is skipped if that listener is gone.
     */
    private ItemActionListener itemListener = new ItemActionListener() {
        @Override
        public void onItemClick(int id, View[] sharedElements) {
            if (transitionListener != null) {
                transitionListener.onItemClick(bankIndex, id, "", sharedElements);
            }
            if (listener != null) {
                listener.onItemClick(bankIndex, id, "", sharedElements);
            }
        }

        @Override
        public Bank getBank() {
            return AudioSettingsMenuFragment.this.bank;
        }

        @Override
        public boolean isEditing() {
            // The editing state comes from the host's isEditing; the adapter uses it to hide
            // the EQ and data lock slots.
            return listener.isEditing();
        }

        @Override
        public CarProfile.SteeringSide getDisplayMode() {
            // Falls back to UNKNOWN once the fragment has been detached.
            return listener == null ? CarProfile.SteeringSide.UNKNOWN : listener.getDisplayMode();
        }

        @Override
        public boolean isSupported(DeqModelCatalog.DeqModel model) {
            return listener.isItemAvailable(model);
        }
    };

    /**
     * The narrow view of the fragment that the adapter binds against.
     */
    private interface ItemActionListener {
        void onItemClick(int id, View[] sharedElements);
        Bank getBank();
        boolean isEditing();
        boolean isSupported(DeqModelCatalog.DeqModel model);
        CarProfile.SteeringSide getDisplayMode();
    }

    /**
     * Always re-reads the bank and rebinds every card, but redraws the header only when bit 0x100
     * is set. For example, 0x101 updates both, while 0x001 updates only the cards.
     */
    @Override
    public void onIndexChanged(int propertyIndex) {
        if (listener == null) {
            return;
        }
        bank = listener.getBank();
        if ((propertyIndex & 0x100) != 0) {
            updateHeader();
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Lets the host configure the toolbar, sets the bank's display name, then refreshes the
     * header.
     */
    private void updateTitle() {
        if (listener == null || bank == null) {
            return;
        }
        String title = bank.getDisplayName(getContext());
        listener.configureToolbar(toolbar, null, true);
        titleText.setText(title);
        updateHeader();
    }

    /**
     * Writes the caption and timestamp in English number formatting, colors the sync controls, and
     * turns the save button blue only in the UNSYNCED state, gray otherwise. It ends by telling
     * the host that something changed.
     */
    private void updateHeader() {
        if (listener == null || bank == null) {
            return;
        }
        String stamp = BandSettings.BankUtils.formatTimestamp(getContext(), bank);
        String caption = getString(R.string.caption_last_updated);
        dateText.setText(String.format(Locale.ENGLISH, "%s %s", caption, stamp));

        // update `sync` icon etc for sync status
        boolean isSynced = isSynchronized();
        boolean isAspConnected = listener.isAspConnected();
        int iconColorRes = BandSettings.SyncStatusHelper.getStatusColor(
            bank.getBankType(),
            isSynced, isAspConnected
        );
        int iconColor;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            iconColor = getResources().getColor(iconColorRes, getContext().getTheme());
        } else {
            iconColor = getResources().getColor(iconColorRes);
        }
        BandSettings.SyncStatusHelper.SyncState state = BandSettings.SyncStatusHelper.applyStatus(
            getContext(), aspButton, syncButton, syncStatus,
            isSynced, bank, iconColor
        );
        Drawable grayRound = ResourcesCompat.getDrawable(
            getResources(), R.drawable.audio_route_guide_round_button_gray, null
        );
        Drawable blueRound = ResourcesCompat.getDrawable(
            getResources(), R.drawable.audio_route_guide_round_button, null
        );
        if (state == BandSettings.SyncStatusHelper.SyncState.UNSYNCED) {
            saveButton.setBackground(blueRound);
        } else {
            saveButton.setBackground(grayRound);
        }

        listener.notifyChanged();
    }

    /**
     * Does nothing when detached or while the host is busy, so repeated taps do not start
     * overlapping syncs.
     */
    private void runSync() {
        if (listener == null) {
            return;
        }
        if (listener.isBusy()) {
            return;
        }
        listener.startSync();
    }

    private void openRouteSettings() {
        if (listener == null) {
            return;
        }
        if (listener.isBusy()) {
            return;
        }
        // The alert shown follows the connection state of the processor.
        if (listener.isAspConnected()) {
            AppDialogs.SyncStatusAlerts.showAspConnected(getActivity(), 0);
        } else {
            AppDialogs.SyncStatusAlerts.showAspNotConnected(getActivity(), 0);
        }
    }

    /**
     * Prefills the dialog with the bank's current display name. The target fragment and request
     * code route its result to onActivityResult, and the tag lets onToggled find it.
     */
    private void showSettingsDialog() {
        if (listener == null) {
            return;
        }
        if (listener.isBusy()) {
            return;
        }
        AppDialogs.TextInputDialogFragment fragment = AppDialogs.TextInputDialogFragment.createBankNameInput(
            0, 0,
            listener.getBank().getDisplayName(getContext()),
            true);
        fragment.setTargetFragment(this, Request_ShowSettingsDialog);
        fragment.show(getParentFragmentManager(), dialogTag);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (listener == null) {
            return;
        }
        // Any result other than RESULT_OK is ignored for both requests.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case Request_OpenSettingsBank:
                // createBank(true) rebuilds the bank along with its speaker settings; the title,
                // header and cards are then redrawn from it.
                bank = listener.createBank(true);
                updateTitle();
                recyclerView.getAdapter().notifyDataSetChanged();
                break;
            case Request_ShowSettingsDialog:
                if (data == null) {
                    break;
                }
                // A missing result extra counts as BUTTON_NEGATIVE, a cancel. Any other value
                // renames the bank with the text extra, which is null if the dialog sent none.
                int dialogResult = data.getIntExtra("result", DialogInterface.BUTTON_NEGATIVE);
                if (dialogResult == DialogInterface.BUTTON_NEGATIVE) {
                    break;
                }
                String settingsName;
                settingsName = data.getStringExtra("text");
                listener.renameBank(settingsName);
                updateTitle();
                break;
        }
    }

    /**
     * Reports false when detached, which colors the status as unsynced.
     */
    private boolean isSynchronized() {
        if (listener == null) {
            return false;
        }
        return listener.isSynced();
    }
}
