/*
 * Shows the host's equalizer presets as a two-column grid under a header that shows the selected
 * preset's name and either its artwork or a drawn curve, with an edit button that opens the
 * equalizer settings activity. The host must implement InteractionListener, as onAttach requires.
 * It supplies the presets, the selected index and the bank index, and it receives index changes,
 * reordered arrays and bank switches. setupViews reads the presets from the host and wraps them in
 * an EqItemList whose list the EqAdapter shares, so moveItem can reorder the data in place during
 * drags. A makeup preset that isItemSelectable rejects opens a purchase dialog; its answer comes
 * back through onActivityResult with code 2, which opens the add-on store with code 3, while the
 * editor's result arrives with code 1.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.AddonStoreActivity_;
import jp.selvedex.mle.soundtune.activity.AddonStoreHelper;
import jp.selvedex.mle.soundtune.activity.EQSettingsActivity_;
import jp.selvedex.mle.soundtune.activity.EqSettingsActivity;
import jp.selvedex.mle.soundtune.analytics.AnalyticsReporter;
import jp.selvedex.mle.soundtune.compat.ConfigValidator;
import jp.selvedex.mle.soundtune.compat.ValidationResult;
import jp.selvedex.mle.soundtune.convert.ClickGuard;
import jp.selvedex.mle.soundtune.fragment.caution.EqStatusBanner;
import jp.selvedex.mle.soundtune.model.SoundEffectType;
import jp.selvedex.mle.soundtune.model.equalizer.ArtworkInfo;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.model.equalizer.TuningPreset;
import jp.selvedex.mle.soundtune.widget.EqCurveDrawable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

/**
 * メインのポイント：
 * <ul>
 * <li>ツールバーの設定
 * <li>リスト表示を準備
 * <li>ヘッダーの設定
 * <li>編集ボタンをActivityを開く処理に割り当て
 * <li>Activityの開始とBankInfo＆イコライザーカーブ情報の受け渡し
 * </ul>
 * 
 */
@EFragment(R.layout.fragment_audio_settings_eq)
public class AudioSettingsEqFragment extends ViewReadyFragment implements IndexCallback, ToggleCallback, ActionCallback 
{
    /**
     * Views injected by AndroidAnnotations after the layout is inflated; onConfigurationChanged
     * looks each one up again before calling setupViews.
     */
    @ViewById(R.id.toolbar)
    Toolbar toolbar;
    @ViewById(R.id.toolbarText)
    TextView toolbarText;
    @ViewById(R.id.headerBackImage)
    ImageView headerBackImage;
    @ViewById(R.id.headerImage)
    ImageView headerImage;
    @ViewById(R.id.headerText)
    TextView headerText;
    @ViewById(R.id.editButton)
    Button editButton;
    @ViewById(R.id.recyclerView)
    RecyclerView recyclerView;
    /**
     * Decides the toolbar title and style, whether analytics and the status banner run (both skip
     * FOUNDATION) and whether drag reordering is attached (MAKEUP_CUSTOM only).
     */
    @FragmentArg
    TuningPreset.PresetType eqType;
    /**
     * Given to the header image as its shared-element transition name, but only while a non-makeup
     * preset is selected.
     */
    @FragmentArg
    String transitionName = "eq";
    @FragmentArg
    int startIndex;
    
    /**
     * Presets in display order, so a grid position is also an index here; moveItem replaces this
     * with a newly built array on every drag step.
     */
    private MultiBandEq[] presets;
    /**
     * Host callbacks, set in onAttach and cleared in onDetach; most methods return early while it
     * is null.
     */
    private InteractionListener listener3;
    /**
     * Index of the selected preset in presets; selectIndex compares against it before assigning,
     * so the old value must still be here when it runs.
     */
    private int selectedIndex;
    /**
     * Its items list is the same object the adapter displays, so changing it changes the grid's
     * data directly.
     */
    private EqAdapter.EqItemList itemList;

    /**
     * Contract the hosting activity must fulfil; onAttach throws if the context does not implement
     * it.
     */
    public interface InteractionListener extends LibraryBrowserHost    
    {
        MultiBandEq[] getPresets();

        int getSelectedIndex();

        int getBankIndex();

        /**
         * Called from selectIndex when the user picks a different preset from the grid.
         */
        void onIndexChanged(int presetIndex);

        /**
         * Receives the bank index from the editor result, with its is_saving flag passed as force.
         */
        void onBankSwitched(int bankIndex, boolean force);

        void onSpeakerUnmatch();

        void savePresets(MultiBandEq[] eqs);

        void releaseEditLock();

        void setListening(boolean listen);

        /**
         * Called with false to decide whether the edit button looks activated, and with true as
         * the gate before the editor is launched.
         */
        boolean tryPopRoute(boolean replace);
    }

    /**
     * Reloads presets and selection from the host and rebuilds the list. The argument is ignored;
     * the index is read back from the host instead.
     */
    @Override
    public void onIndexChanged(int index)
    {
        if (this.listener3 != null)
        {
            this.presets = this.listener3.getPresets();
            // selectedIndex is assigned inside the argument before selectItem runs, so selectIndex
            // sees no change and only refreshes the header, never calling the host back. That is
            // why the adapter's selection is set explicitly below.
            this.selectItem(this.selectedIndex = this.listener3.getSelectedIndex());
            // A fresh item list keeps itemList, the adapter and presets in step, because moveItem
            // relies on all three matching.
            itemList = new EqAdapter.EqItemList(this.presets);
            EqAdapter adapter = (EqAdapter) recyclerView.getAdapter();
            adapter.setItems(itemList.items);
            adapter.setSelectedPosition(this.selectedIndex);
        }
    }

    /**
     * Copies settings from the given preset onto the non-makeup presets and selects the one with
     * the same bank, without calling back to the host.
     */
    public void selectPreset(@NonNull MultiBandEq preset)
    {
        if (preset == null)
        {
            return;
        }
        // プリセット情報同期しつつ選択。
        int idx = this.syncPresetsFrom(preset);
        this.selectIndex(idx, false);
        // A full rebind is needed because the sync may have changed several items, not only the
        // selected one.
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.scrollToPosition(idx);
    }

    @Override
    public void onToggled(boolean activityCreated)
    {
    }

    /**
     * Shows the status banner with push set to true; onResume uses false.
     */
    @Override
    public void onConfirm() 
    {
        this.applyPresetStatus(true);
    }
    

    /**
     * Request codes: 1 is the equalizer editor, 2 is the purchase dialog, which calls this method
     * directly, and 3 is the add-on store.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        switch (requestCode)
        {
            case 1:
                if (resultCode == Activity.RESULT_OK)
                {
                    boolean aborting = data.getBooleanExtra("aborting", false);
                    boolean forceAborting = data.getBooleanExtra("force_aborting", false);
                    boolean isSaving = data.getBooleanExtra("is_saving", false);
                    int bankIndex = data.getIntExtra("bank_index", 0);
                    // A forced abort takes precedence over a normal abort. Only a SpeakerUnmatch
                    // cause reaches the host; any other cause is dropped.
                    if (forceAborting)
                    {
                        EqSettingsActivity.ErrorCause cause = null;
                        // On API 33 and newer the class-checked getter is used, because the
                        // untyped form is deprecated there.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                        {
                            cause = (EqSettingsActivity.ErrorCause) data.getSerializableExtra("force_aborting_cause");
                        }
                        else
                        {
                            cause = (EqSettingsActivity.ErrorCause) data.getSerializableExtra("force_aborting_cause", EqSettingsActivity.ErrorCause.class);
                        }
                        if (cause == EqSettingsActivity.ErrorCause.SpeakerUnmatch)
                            this.listener3.onSpeakerUnmatch();
                    }
                    else if (aborting)
                    {
                        this.listener3.onBankSwitched(bankIndex, isSaving);
                    }
                }
                break;
            case 2:
                // The default of -2 is not DialogInterface.BUTTON_POSITIVE (-1), so a result
                // without this extra, or a negative answer, does nothing.
                int result = data.getIntExtra("result", -2);
                if (result == DialogInterface.BUTTON_POSITIVE)
                {
                    EqualizerPreset eq = null;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                    {
                        eq = data.getParcelableExtra("eq");
                    }
                    else 
                    {
                        eq = data.getParcelableExtra("eq", EqualizerPreset.class);
                    }
                    if (eq != null)
                    {
                        this.onPurchaseComplete(eq.getPresetType2());
                    }
                }
                break;
            case 3:
                // An empty result from the store is ignored.
                if (data == null)
                {
                    break;
                }
                Integer[] addonIds = null;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                {
                    addonIds = (Integer[]) data.getSerializableExtra(AddonStoreHelper.registerStateReceiver());
                }
                else
                {
                    addonIds = (Integer[]) data.getSerializableExtra(AddonStoreHelper.registerStateReceiver(), Integer[].class);
                }
                // Any non-empty id array rebinds every cell, which runs isItemSelectable again on
                // each preset.
                if (addonIds != null && addonIds.length > 0)
                {
                    this.recyclerView.getAdapter().notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * setListening(true) here is paired with setListening(false) in onDetach.
     */
    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        if (context instanceof InteractionListener)
        {
            this.listener3 = (InteractionListener) context;
            this.listener3.setListening(true);
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement InteractionListener");
        }
    }

    /**
     * For portrait or landscape, detaching and re-attaching the fragment rebuilds its view; a
     * failed transaction is only printed.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            try
            {
                this.getParentFragmentManager().beginTransaction()
                    .detach(this)
                    .attach(this)
                    .commitAllowingStateLoss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Views are looked up directly on the current root because the injected fields may point
        // at the previous layout; setupViews then reruns all the list and header setup.
        ViewGroup view = (ViewGroup) this.getView();
        toolbar = view.findViewById(R.id.toolbar);
        toolbarText = view.findViewById(R.id.toolbarText);
        headerBackImage = view.findViewById(R.id.headerBackImage);
        headerImage = view.findViewById(R.id.headerImage);
        headerText = view.findViewById(R.id.headerText);
        editButton = view.findViewById(R.id.editButton);
        recyclerView = view.findViewById(R.id.recyclerView);
        this.setupViews();
    }

    /**
     * Shared elements move between screens, and the fragment fades in and out.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        this.setSharedElementEnterTransition(TransitionInflater.from(getContext()).inflateTransition(android.R.transition.move));
        this.setEnterTransition(TransitionInflater.from(getContext()).inflateTransition(android.R.transition.fade));
        this.setExitTransition(TransitionInflater.from(getContext()).inflateTransition(android.R.transition.fade));
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        if (this.listener3 != null)
        {
            this.listener3.setListening(false);
        }
        this.listener3 = null;
    }

    @Override
    public void onReset()
    {
        
    }

    /**
     * Refreshes the usage banner on every return, including the return from the editor.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        this.applyPresetStatus(false);
        // On API 26 exactly, the landscape lock that editClickListener sets before opening the
        // editor is released here.
        if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // 分析対象だけ画面送り通信をする
        if (this.eqType != TuningPreset.PresetType.FOUNDATION)
        {
            AnalyticsReporter.getInstance().reportScreen(AnalyticsReporter.ScreenName.makeup_eq_root);
        }
    }

    /**
     * Re-evaluates only whether the edit button looks activated.
     */
    public void refresh()
    {
        this.updateEditButton();
    }

    /**
     * 列数を指定する
     */
    private int getColumnCount(int orientation)
    {
        return 2;
    }

    /**
     * 編集ボタンの活性状態を更新する
     */
    private void updateEditButton()
    {
        if (this.listener3 == null)
        {
            return;
        }
        if (this.editButton != null)
        {
            this.editButton.setActivated(this.listener3.tryPopRoute(false));
        }
    }

    /**
     * True only for an EqualizerPreset typed MAKEUP_PRESET; every other preset is handled as a
     * custom bank entry.
     */
    private static boolean isMakeupPreset(MultiBandEq preset)
    {
        return preset instanceof EqualizerPreset && preset.getPresetType() == TuningPreset.PresetType.MAKEUP_PRESET;
    }

    /**
     * Presets that are not makeup presets are always selectable; makeup presets are selectable
     * when isLockedOrCustom returns true.
     */
    private static boolean isItemSelectable(MultiBandEq preset)
    {
        if (isMakeupPreset(preset))
        {
            EqualizerPreset epreset = (EqualizerPreset) preset;
            return epreset.isLockedOrCustom();
        }
        else
        {
            return true;
        }
    }

    /**
     * Uses only the first artwork entry. It returns 0 when the list is missing or empty, the
     * artwork is unavailable or its id is 0, and callers clear the image on 0.
     */
    private static int getPresetImageRes(MultiBandEq preset)
    {
        if (isMakeupPreset(preset))
        {
            EqualizerPreset epreset = (EqualizerPreset) preset;
            if (epreset.getArtworkList() != null && epreset.getArtworkList().size() > 0)
            {
                ArtworkInfo artwork = epreset.getArtworkList().get(0);
                if (artwork.isAvailable())
                {
                    if (artwork.getResourceId() != 0)
                    {
                        return artwork.getResourceId();
                    }
                }
            }
        }
        return 0;
    }

    /**
     * プリセット名を得る
     */
    @Nullable
    private static String getPresetName(Context context, MultiBandEq preset)
    {
        if (isMakeupPreset(preset))
        {
            EqualizerPreset presetObj = (EqualizerPreset) preset;
            return presetObj.getName();
        }

        return context.getString(preset.getBank() == MultiBandEq.EqBank.A
            ? R.string.eq_custom0 : R.string.eq_custom1);
    }

    /**
     * Loads presets from the host if none are held yet. It then copies band type, lock and bank
     * map onto every non-makeup preset and returns the last index whose bank matches. For example,
     * with [makeup, bank A, bank B] and a bank B preset, it returns 2. With no match it returns
     * the current selectedIndex.
     */
    private int syncPresetsFrom(MultiBandEq preset)
    {
        if (this.presets == null)
        {
            if (this.listener3 != null)
            {
                this.presets = this.listener3.getPresets();
                this.selectedIndex = this.listener3.getSelectedIndex();
            }
        }

        // 選択されている項目を特定。
        MultiBandEq.EqBank bank = preset.getBank();
        int index = this.selectedIndex;
        for (int i = 0; i < this.presets.length; i++)
        {
            if (isMakeupPreset(this.presets[i]))
            {
                continue;
            }
            this.presets[i].setBandType(preset.getBandType());
            this.presets[i].setLocked(preset.isLocked());
            this.presets[i].setBankMap(preset.getBankMap());
            if (bank == this.presets[i].getBank())
            {
                index = i;
            }
        }
        return index;
    }

    /**
     * Selects with a callback to the host; it is used for user clicks and initial setup.
     */
    private void selectItem(int index)
    {
        this.selectIndex(index, true);
    }

    /**
     * Ignores indexes outside presets. The header is refreshed on every call, but the adapter, the
     * host and selectedIndex are updated only when the index actually changes.
     */
    private void selectIndex(int index, boolean callback)
    {
        if (index < 0 || index >= this.presets.length)
        {
            return;
        }

        MultiBandEq preset = this.presets[index];
        this.headerText.setText(getPresetName(getContext(), preset));
        // Makeup presets cannot be edited, so the edit button is hidden, but it keeps its space in
        // the layout.
        this.editButton.setVisibility(isMakeupPreset(preset) ? View.INVISIBLE : View.VISIBLE);
        if (isMakeupPreset(preset))
        {
            int res = getPresetImageRes(preset);
            if (res != 0)
            {
                this.headerImage.setImageResource(res);
            } 
            else
            {
                this.headerImage.setImageDrawable(null);
            }
            // Clearing the name keeps artwork images out of the shared-element transition; only
            // curve images take part.
            this.headerImage.setTransitionName(null);
            this.headerBackImage.setVisibility(View.INVISIBLE);
        }
        else
        {
            Drawable image = getPresetImage(getContext(), preset);
            this.headerImage.setImageDrawable(image);
            this.headerImage.setTransitionName(transitionName);
            this.headerBackImage.setVisibility(View.VISIBLE);
        }

        if (index != this.selectedIndex)
        {
            if (recyclerView.getAdapter() != null)
            {
                ((EqAdapter) recyclerView.getAdapter()).setSelectedPosition(index);
            }
            if (this.listener3 != null && callback)
            {
                this.listener3.onIndexChanged(index);
            }
            this.selectedIndex = index;
        }
    }

    /**
     * プリセット画像を得る
     */
    @Nullable
    private static Drawable getPresetImage(Context context, @NonNull MultiBandEq preset)
    {
        if (preset == null)
        {
            return null;
        }

        List bands = (List) preset.getBankMap().get(preset.getBank());
        return EqCurveDrawable.create(context, bands);
    }

    /**
     * A debounced listener, so rapid taps do not open the editor twice. The editor opens only if
     * the host's tryPopRoute(true) agrees. It receives the eq type, the selected preset and the
     * host's bank index, and its result comes back as request code 1.
     */
    private ClickGuard.DebouncedClickListener editClickListener = new ClickGuard.DebouncedClickListener()
    {
        @Override
        public void onViewClicked(View v)
        {
            if (AudioSettingsEqFragment.this.listener3 == null)
            {
                return;
            }
            if (!AudioSettingsEqFragment.this.listener3.tryPopRoute(true))
            {
                return;
            }
            // The editor runs in landscape on API 26 exactly; onResume removes this lock
            // afterwards.
            if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
            {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            Intent intent = EQSettingsActivity_.visibleDialogOrNull(AudioSettingsEqFragment.this)
                    .setEqType(eqType)
                    .setMultiBandEq(presets[selectedIndex])
                    .setTargetBankIndex(AudioSettingsEqFragment.this.listener3.getBankIndex())
                    .get();

            // The host's edit lock is released before the activity starts.
            AudioSettingsEqFragment.this.listener3.releaseEditLock();
            startActivityForResult(intent, 1);
        }
    };

    /**
     * Updates the usage-restriction banner on the fragment's root view. The banner is flagged when
     * the MAKEUP_EQ effect is not OK for the host's current library source. It is skipped without
     * a host and for FOUNDATION.
     */
    private void applyPresetStatus(boolean push)
    {
        if (!(this.listener3 != null))
            return;
        if (this.eqType == TuningPreset.PresetType.FOUNDATION)
        {
            return;
        }
        // 利用制限のチェック
        SourceType sourceType = this.listener3.getLibraryState();
        ValidationResult allow = ConfigValidator.checkEffectAllowed(SoundEffectType.MAKEUP_EQ, sourceType);
        EqStatusBanner.update(getContext(), allow != ValidationResult.OK, push, (ViewGroup) this.getView(), sourceType, generatedViewId);
    }

    /**
     * Created once per fragment instance, so every banner update passes the same view id.
     */
    private final int generatedViewId = View.generateViewId();

    /**
     * Runs once after injection and again from onConfigurationChanged. Header and toolbar setup
     * need a host, but the list and the edit button are set up either way.
     */
    @AfterViews
    void setupViews()
    {
        if (this.listener3 != null)
        {
            this.presets = this.listener3.getPresets();
            this.selectedIndex = this.listener3.getSelectedIndex();

            // メインのポイント：
            // ツールバーヘッダーの設定
            String title = this.getString(this.eqType == TuningPreset.PresetType.MAKEUP_CUSTOM
                ? R.string.view_title_makeup_e_q : R.string.view_title_foundation_e_q);
            this.listener3.configureToolbar(this.toolbar, null, this.eqType == TuningPreset.PresetType.FOUNDATION);
            this.toolbarText.setText(title);
            // FOUNDATIONの場合は別のスタイルを適用
            if (this.eqType == TuningPreset.PresetType.FOUNDATION)
            {
                // The single-argument setTextAppearance is used from Android 12 onward, and the
                // variant that takes a Context on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                {
                    this.toolbarText.setTextAppearance(R.style.OtherToolbarTextStyle);
                }
                else
                {
                    this.toolbarText.setTextAppearance(this.getContext(), R.style.OtherToolbarTextStyle);
                }
            }
        }

        // メインのポイント：
        // 編集ボタンを押下したらActivityを起ち上げてイコライザーの画面を表示する。
        this.editButton.setOnClickListener(editClickListener);
        this.updateEditButton();

        // メインのポイント：
        // リストを表示する
        this.selectItem(this.selectedIndex);
        if (this.recyclerView != null)
        {
            int columnCount = getColumnCount(this.getActivity().getResources().getConfiguration().orientation);
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columnCount);
            this.recyclerView.setLayoutManager(layoutManager);
            this.itemList = new EqAdapter.EqItemList(this.presets);
            EqAdapter adapter = new EqAdapter(itemList.items, this.selectedIndex, this.presetClickListener, this.dragStartListener);
            this.recyclerView.setAdapter(adapter);
            // カスタムの場合のみ並べ替えを有効にする
            if (this.eqType == TuningPreset.PresetType.MAKEUP_CUSTOM)
            {
                // Long-press drag is disabled in touchHelper, so rows move only from the drag
                // handle via dragStartListener.
                this.touchHelper.attachToRecyclerView(this.recyclerView);
            }
            // One-shot listener: it removes itself at the first layout, then scrolls so the
            // selected item is visible once positions are known.
            this.recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        if (recyclerView == null)
                        {
                            return;
                        }
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // レイアウト確定後に選択位置までスクロールする
                        recyclerView.scrollToPosition(selectedIndex);
                    }
                });
        }
    }

    //section: リスト用コンテンツ
    //リスナー
    private ItemClickListener presetClickListener = new ItemClickListener()
    {
        @Override
        public void onItemClick(int position)
        {
            MultiBandEq preset = presets[position];
            if (!isMakeupPreset(preset) || isItemSelectable(preset))
            {
                selectItem(position);
            }
            else
            {
                showPurchaseDialog((EqualizerPreset) preset);
            }
        }
    };

    /**
     * Allows dragging in all four directions and no swiping. fromPosition and toPosition span a
     * whole gesture, with -1 meaning unset: from is fixed at the first move and to follows the
     * last.
     */
    private ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
    ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0)
    {
        private int fromPosition = -1;
        private int toPosition = -1;
        @Override
        public boolean isLongPressDragEnabled()
        {
            return false;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
        {
            super.onSelectedChanged(viewHolder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG)
            {
                applyDragState(viewHolder, true); // ドラッグ中
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
        {
            super.clearView(recyclerView, viewHolder);
            applyDragState(viewHolder, false);
            // A gesture that never moved, or that ended where it started, just resets the markers
            // without a rebind.
            if (this.fromPosition == -1 || this.toPosition == -1 || this.fromPosition == this.toPosition)
            {
                this.fromPosition = this.toPosition = -1;
                return;
            }
            // Each cell's click listener captures its position at bind time, so after a reorder
            // every cell is rebound. If layout is in progress, the rebind is posted to the main
            // looper because RecyclerView rejects data-change notifications during layout.
            if (!recyclerView.isComputingLayout())
            {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            else
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (recyclerView.getAdapter() != null)
                        {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }
                });
            }

            this.toPosition = this.fromPosition = -1;
        }

        // While dragging, the selector is hidden and the row is drawn at 90% opacity and 110%
        // scale; clearView restores it.
        private void applyDragState(RecyclerView.ViewHolder viewHolder, boolean active)
        {
            EqAdapter.EqItemViewHolder holder = (EqAdapter.EqItemViewHolder) viewHolder;
            if (active)
            {
                holder.selectorView.setVisibility(View.INVISIBLE);
                holder.root.setAlpha(0.9f);
                holder.root.setScaleX(1.1f);
                holder.root.setScaleY(1.1f);
            }
            else
            {
                holder.selectorView.setVisibility(View.VISIBLE);
                holder.root.setAlpha(1.0f);
                holder.root.setScaleX(1.0f);
                holder.root.setScaleY(1.0f);
            }
        }

        // Animates the move, applies it to the data and returns true to accept it. Dragging 0→1
        // then 1→2 leaves fromPosition at 0 and toPosition at 2.
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
        {
            int from = viewHolder.getAdapterPosition();
            int to = target.getAdapterPosition();
            recyclerView.getAdapter().notifyItemMoved(from, to);

            moveItem(from, to);
            this.fromPosition = (this.fromPosition == -1 ? from : this.fromPosition);
            this.toPosition = to;
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
        {
        }
    });

    // リストの項目を物理的に移動させる
    private void moveItem(int fromPosition, int toPosition)
    {
        EqAdapter.EqItemList.EqItem selected = this.itemList.items.get(this.selectedIndex);
        EqAdapter.EqItemList.EqItem moved = this.itemList.items.get(fromPosition);
        this.itemList.items.remove(fromPosition);
        this.itemList.items.add(toPosition, moved);
        // indexOfItem also stores the new position as the adapter's selection, without notifying;
        // clearView rebinds at the end of the gesture.
        this.selectedIndex = ((EqAdapter) this.recyclerView.getAdapter()).indexOfItem(selected);

        // presets配列に反映させる
        MultiBandEq[] newArray = new MultiBandEq[this.itemList.items.size()];
        for(int i = 0; i < this.itemList.items.size(); i++)
        {
            newArray[i] = this.itemList.items.get(i).preset;
        }
        this.presets = newArray;
        if (this.listener3 != null)
        {
            this.listener3.savePresets(newArray);
        }
    }

    /**
     * Wired to ACTION_DOWN on a row's drag handle; startDrag is needed because long-press dragging
     * is turned off.
     */
    private DragStartListener dragStartListener = new DragStartListener() 
    {
        @Override
        public void onStartDrag(RecyclerView.ViewHolder holder) 
        {
            /** ドラッグ開始処理 */
            touchHelper.startDrag(holder);
        }
    };

    // 購入ダイアログ表示
    private void showPurchaseDialog(EqualizerPreset preset)
    {
        NeedToPurchaseDialogFragment dialog = NeedToPurchaseDialogFragment.newInstance(preset);
        dialog.setTargetFragment(this, 2);
        dialog.show(getParentFragmentManager(), null);
    }

    // 購入を選んだときにアドオンストアを開く
    private void onPurchaseComplete(EqualizerPreset.EqPresetType presetType)
    {
        presetType.getLabel();
        int itemIndex = -1;
        for (int i = 0; i < this.itemList.items.size(); i++)
        {
            EqAdapter.EqItemList.EqItem item = this.itemList.items.get(i);
            if (isMakeupPreset(item.preset))
            {
                if (((EqualizerPreset) item.preset).getPresetType2() == presetType)
                {
                    itemIndex = i;
                    break;
                }
            }
        }

        if (itemIndex != -1)
        {
            int index = this.itemList.items.indexOf(this.itemList.items.get(itemIndex));
            EqAdapter.EqItemViewHolder holder = (EqAdapter.EqItemViewHolder) this.recyclerView.findViewHolderForAdapterPosition(index);
        }

        Intent intent = AddonStoreActivity_.intent(this).get();
        startActivityForResult(intent, 3);
    }

    //section: 購入確認ダイアログ
    public static class NeedToPurchaseDialogFragment extends DialogFragment
    {
        private EqualizerPreset eq;

        public static NeedToPurchaseDialogFragment newInstance(EqualizerPreset eq)
        {
            NeedToPurchaseDialogFragment dialog = new NeedToPurchaseDialogFragment();
            Bundle args = new Bundle();
            args.putParcelable("eq", eq);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public @NonNull Dialog onCreateDialog(Bundle savedInstanceState)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            {
                this.eq = this.getArguments().getParcelable("eq");
            }
            else 
            {
                this.eq = this.getArguments().getParcelable("eq", EqualizerPreset.class);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext()).setTitle(R.string.alert_title_need_to_purchase).setMessage(R.string.alert_body_need_to_purchase_item).setPositiveButton(R.string.purchase_get, buttonListener).setNegativeButton(R.string.cancel, buttonListener);
            AlertDialog dialog = builder.create();
            return dialog;
        }

        /**
         * Both buttons report RESULT_OK, with the pressed button in result; only case 2's check
         * for BUTTON_POSITIVE tells a purchase from a cancel.
         */
        private DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Fragment target = getTargetFragment();
                if (target != null)
                {
                    target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtra("result", which)
                            .putExtra("eq", (Serializable) eq));
                }
            }
        };
    }

    /**
     * Lets the adapter start a drag through the fragment's ItemTouchHelper.
     */
    private interface DragStartListener
    {
        public void onStartDrag(final RecyclerView.ViewHolder holder);
    }

    /**
     * Reports the position of a tapped cell to the fragment.
     */
    private interface ItemClickListener
    {
        void onItemClick(int position);
    }

    /**
     * Binds EqItems to grid cells. Its list is shared with the fragment's EqItemList, and
     * selectedPosition decides which cell's selector is enabled.
     */
    static class EqAdapter extends RecyclerView.Adapter<EqAdapter.EqItemViewHolder>
    {
        private List<EqAdapter.EqItemList.EqItem> items;
        private int selectedPosition;
        private final ItemClickListener clickListener;
        private final DragStartListener dragListener;

        public EqAdapter(List<EqAdapter.EqItemList.EqItem> items, int selectedPosition, ItemClickListener listener, DragStartListener drag)
        {
            this.items = items;
            this.selectedPosition = selectedPosition;
            this.clickListener = listener;
            this.dragListener = drag;
        }

        @Override
        public int getItemCount()
        {
            return this.items.size();
        }

        @NonNull
        @Override
        public EqAdapter.EqItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_audio_settings_eq_item, parent, false);
            return new EqItemViewHolder(view);
        }

        /**
         * Shows the purchase overlay on items that are not selectable, enables the selector only
         * at selectedPosition and shows a drag handle for any EqualizerPreset.
         */
        @Override
        public void onBindViewHolder(@NonNull EqItemViewHolder viewHolder, int position)
        {
            viewHolder.item = this.items.get(position);
            Context context = viewHolder.root.getContext();
            MultiBandEq preset = viewHolder.item.preset;
            boolean reorder = preset instanceof EqualizerPreset;
            viewHolder.contentText.setText(getPresetName(context, preset));
            viewHolder.addLayout.setVisibility(isItemSelectable(preset) ? View.INVISIBLE : View.VISIBLE);
            viewHolder.selectorView.setEnabled(this.selectedPosition == position);
            viewHolder.dragButton.setVisibility(reorder ? View.VISIBLE : View.INVISIBLE);
            if (isMakeupPreset(preset))
            {
                int res = getPresetImageRes(preset);
                if (res != 0)
                {
                    viewHolder.imageView.setImageResource(res);
                }
                else 
                {
                    viewHolder.imageView.setImageDrawable(null);
                }
                viewHolder.backImageView.setVisibility(View.INVISIBLE);
            }
            else 
            {
                Drawable image = getPresetImage(context, preset);
                viewHolder.imageView.setImageDrawable(image);
                viewHolder.backImageView.setVisibility(View.VISIBLE);
            }
            // The bound position is captured here, so cells must be rebound after any reorder or
            // clicks would report stale indexes.
            viewHolder.root.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (clickListener != null)
                    {
                        clickListener.onItemClick(position);
                    }
                }
            });
            // ドラッグハンドラーをフック
            if (reorder)
            {
                viewHolder.dragButton.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Returns false so the touch is not consumed and other handlers still
                        // receive it.
                        int action = event.getActionMasked();
                        if (action == MotionEvent.ACTION_DOWN)
                        {
                            // ドラッグ開始
                            if(dragListener != null)
                            {
                                dragListener.onStartDrag(viewHolder);
                            }
                        }
                        return false;
                    }
                });
            }
        }

        /**
         * A full rebind is used because both the old and the new selected cell need redrawing.
         */
        public void setSelectedPosition(int position)
        {
            this.selectedPosition = position;
            this.notifyDataSetChanged();
        }

        /**
         * EqItem does not override equals, so this finds the same instance and returns -1 when it
         * is absent; the result also becomes the adapter's selection.
         */
        public int indexOfItem(EqItemList.EqItem item)
        {
            this.selectedPosition = this.items.indexOf(item);
            return this.selectedPosition;
        }

        /**
         * Replaces the displayed list and rebinds; callers pass the list of a new EqItemList.
         */
        public void setItems(List<EqAdapter.EqItemList.EqItem> items)
        {
            this.items = items;
            this.notifyDataSetChanged();
        }

        /**
         * Caches the views of one grid cell; item holds the entry the cell was last bound to.
         */
        public class EqItemViewHolder extends RecyclerView.ViewHolder
        {
            public final View root;
            public final View addLayout;
            public final View selectorView;
            public final View backImageView;
            public final TextView contentText;
            public final ImageView imageView;
            public final Button addButton;
            public final Button dragButton;
            public EqItemList.EqItem item;

            public EqItemViewHolder(View view)
            {
                super(view);
                this.root = view;
                this.addLayout = view.findViewById(R.id.addLayout);
                this.selectorView = view.findViewById(R.id.selectorView);
                this.backImageView = view.findViewById(R.id.backImageView);
                this.imageView = view.findViewById(R.id.imageView);
                this.contentText = view.findViewById(R.id.contentText);
                this.addButton = view.findViewById(R.id.addButton);
                this.dragButton = view.findViewById(R.id.dragButton);
            }

            @NonNull
            @Override
            public String toString()
            {
                // Adds the cell's label text to the default description.
                return super.toString() + " '" + this.contentText.getText() + "'";
            }
        }

        /**
         * Wraps each preset in its own EqItem, in array order, so moving items keeps each preset's
         * identity.
         */
        public static class EqItemList
        {
            final List<EqItem> items = new ArrayList<>();
            public class EqItem
            {
                public final MultiBandEq preset;

                EqItem(MultiBandEq preset)
                {
                    this.preset = preset;
                }
            }

            EqItemList(@NonNull MultiBandEq[] presets)
            {
                for (MultiBandEq preset : presets)
                {
                    addItem(new EqItem(preset));

                }
            }

            private void addItem(EqItem item)
            {
                this.items.add(item);
            }
        }
    }
}
