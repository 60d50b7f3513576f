/*
 * Lets the user turn sound effects on or off and choose one effect mode from a list, with the
 * chosen mode's image and label shown above it. The host activity must implement
 * InteractionListener. It supplies the available LiveSimulation settings and the current one, and
 * it receives the switch state and any newly chosen mode. initViews turns the settings into an
 * EffectItemList, hands its items to EffectAdapter and scrolls to the current mode after the first
 * layout. A row click flows back through effectSelectionListener to bindEffect and the host. On
 * resume and on confirm, the fragment asks ConfigValidator whether live simulation is allowed for
 * the library state and updates a status banner.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.analytics.AnalyticsReporter;
import jp.selvedex.mle.soundtune.compat.ConfigValidator;
import jp.selvedex.mle.soundtune.compat.ValidationResult;
import jp.selvedex.mle.soundtune.fragment.caution.EqStatusBanner;
import jp.selvedex.mle.soundtune.model.SoundEffectType;
import jp.selvedex.mle.soundtune.model.equalizer.ArtworkInfo;
import jp.selvedex.mle.soundtune.model.equalizer.LiveSimulation;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * The instance is retained across configuration changes, and an orientation change detaches and
 * reattaches it so the views are rebuilt for the new layout.
 */
@EFragment(R.layout.fragment_sound_effects)
public class SoundEffectsFragment extends ViewReadyFragment implements ActionCallback {

    /**
     * Checked in onAttach: a host that does not implement this stops the fragment with a
     * RuntimeException.
     */
    public interface InteractionListener extends LibraryBrowserHost {
        LiveSimulation getCurrentEffect();
        void setEffectSetting(LiveSimulation settingInfo);
        LiveSimulation[] getEffectSettings();
        boolean isEffectEnabled();
        void setEffectEnabled(boolean enable);
    }

    /**
     * Lets the adapter report a row click without knowing about the host.
     */
    private interface EffectSelectionListener {
        void onEffectSelected(int effectId);
    }

    public static class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectViewHolder> {

        public static class EffectItemList {

            /**
             * level is the artwork index, later passed to setImageResource in bindEffect, so it is
             * used as a drawable resource id; 0 means the artwork had no usable index.
             */
            public class EffectItem {
                final int effectId;
                final String label;
                final int level;

                EffectItem(int effectId, String label, int level) {
                    this.effectId = effectId;
                    this.label = label;
                    this.level = level;
                }
            }

            /**
             * items keeps display order; itemsById maps a mode code to its item, and a repeated
             * code leaves the later item in the map while both stay in the list.
             */
            final List<EffectItem> items = new ArrayList<>();
            final Map<Integer, EffectItem> itemsById = new HashMap<>();

            /**
             * Assumes every entry has at least one artwork item; an empty artwork list throws.
             */
            EffectItemList(LiveSimulation[] streetInfoList) {
                for (LiveSimulation street : streetInfoList) {
                    // Only the first artwork entry is read.
                    ArtworkInfo artworkInfo = street.getArtworkInfo().get(0);
                    int level = 0;
                    // An absent index and an index of 0 both leave level at 0.
                    if (artworkInfo.hasIndex() && artworkInfo.getIndex() != 0) {
                        level = artworkInfo.getIndex();
                    }

                    addItem(new EffectItem(street.getMode().getCode(), street.getTitle(), level));
                }
            }

            private void addItem(EffectItem item) {
                items.add(item);
                itemsById.put(item.effectId, item);
            }
        }

        /**
         * Mode code of the highlighted row; changed on click so the rows redraw with the new
         * selection.
         */
        private int selectedEffect;
        private final List<EffectItemList.EffectItem> items;
        private final EffectSelectionListener listener;

        public EffectAdapter(List<EffectItemList.EffectItem> items,
                             EffectSelectionListener listener, int selectedEffect) {
            this.items = items;
            this.listener = listener;
            this.selectedEffect = selectedEffect;
        }

        @NonNull
        @Override
        public EffectViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_sound_effects_item, parent, false);
            return new EffectViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final EffectViewHolder holder, int position) {
            holder.item = items.get(position);

            Context context = holder.contentText.getContext();
            boolean selected = holder.item.effectId == selectedEffect;
            holder.contentText.setText(holder.item.label);
            // From Android S the theme-aware getColor overload is used and the older call serves
            // earlier releases; both give white for the selected row and colorEvenDarker
            // otherwise.
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.S) {
                holder.contentText.setTextColor(selected ?
                        Color.WHITE :
                        context.getResources().getColor(R.color.colorEvenDarker, context.getTheme()));
            } else {
                holder.contentText.setTextColor(selected ?
                        Color.WHITE :
                        context.getResources().getColor(R.color.colorEvenDarker));
            }
            holder.checkSymbol.setChecked(selected);

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no listener the click does nothing, not even a highlight change.
                    if (listener != null) {
                        selectedEffect = holder.item.effectId;
                        // Every row is rebound so the old selection loses its check and white text
                        // and the new one gains them.
                        notifyDataSetChanged();
                        listener.onEffectSelected(holder.item.effectId);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class EffectViewHolder extends RecyclerView.ViewHolder {
            public final View rootView;
            public final TextView contentText;
            public final CompoundButton checkSymbol;
            public EffectItemList.EffectItem item;

            public EffectViewHolder(View view) {
                super(view);

                rootView = view;
                contentText = view.findViewById(R.id.contentText);
                checkSymbol = view.findViewById(R.id.checkSymbol);
            }

            @NonNull
            @Override
            public String toString() {
                return super.toString() + " '" + contentText.getText() + "'";
            }
        }
    }

    @ViewById(R.id.effectSwitch)
    Switch effectSwitch;
    @ViewById(R.id.effectRecyclerView)
    RecyclerView recyclerView;

    @ViewById(R.id.effectImage)
    ImageView effectImage;
    @ViewById(R.id.effectTypeText)
    TextView effectTypeText;

    private int spanCount = 1;
    /**
     * Made once per instance and passed to EqStatusBanner.update on every call, so repeated
     * updates get the same id.
     */
    private final int generatedViewId;

    private InteractionListener listener2;
    private EffectAdapter.EffectItemList effectSource;

    public SoundEffectsFragment() {
        setRetainInstance(true);
        generatedViewId = View.generateViewId();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof InteractionListener) {
            this.listener2 = ((InteractionListener) context);
        } else {
            // Fails at attach time rather than on the first callback.
            throw new RuntimeException(context.toString() + " must implement InteractionListener" );
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // レイアウトの値をリロード
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Detaching and reattaching in one transaction recreates the view so layout resources
            // for the new orientation are loaded; failures are only printed.
            try {
                getParentFragmentManager()
                        .beginTransaction()
                        .detach(this)
                        .attach(this)
                        .commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // After the transaction the view fields are looked up again from the current root, and the
        // switch is rewired before initViews repopulates the views.
        ViewGroup rootLayout = (ViewGroup) getView();
        recyclerView = rootLayout.findViewById(R.id.effectRecyclerView);
        effectImage = rootLayout.findViewById(R.id.effectImage);
        effectTypeText = rootLayout.findViewById(R.id.effectTypeText);
        effectSwitch = rootLayout.findViewById(R.id.effectSwitch);
        effectSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEffectSwitchClick(v);
            }
        });

        initViews();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener2 = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh the banner without animation on every resume; onConfirm repeats it with
        // animation.
        showLiveSimulation(false);
        AnalyticsReporter.getInstance().reportScreen(AnalyticsReporter.ScreenName.effect_root);
    }

    @Override
    public void onConfirm() {
        showLiveSimulation(true);
    }

    @AfterViews
    void initViews() {
        // Before attach or after detach there is no host to read from, so the views are left as
        // they are.
        if (this.listener2 == null) {
            return;
        }

        effectSwitch.setChecked(this.listener2.isEffectEnabled());
        if (recyclerView != null) {
            Context context = recyclerView.getContext();
            DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.S) {
                divider.setDrawable(getResources()
                        .getDrawable(R.drawable.divider, context.getTheme()));
            } else {
                divider.setDrawable(getResources().getDrawable(R.drawable.divider));
            }
            recyclerView.addItemDecoration(divider);
            // spanCount stays at its initial 1 in this class, so a LinearLayoutManager is used.
            if (spanCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
            }

            // ラジオボタン表示
            final int effectID = this.listener2.getCurrentEffect().getMode().getCode();
            // Rebuilt from the host on every call, so the list reflects the host's current
            // settings.
            effectSource = new EffectAdapter.EffectItemList(this.listener2.getEffectSettings());
            recyclerView.setAdapter(new EffectAdapter(effectSource.items, effectSelectionListener, effectID));

            // アイコンを表示
            bindEffect(effectID);

            // アイテムが変更された場合、選択されたアイテムへスクロールする
            final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (recyclerView == null) {
                        return;
                    }

                    // Removing itself first makes the scroll happen once, after the first layout
                    // pass, when the adapter has items to scroll to.
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Finds the current mode's row by code; if the code is not among the settings,
                    // get returns null and indexOf gives -1.
                    int scanPosition = effectSource.items.indexOf(effectSource.itemsById.get(effectID));
                    recyclerView.scrollToPosition(scanPosition);
                }
            });
        }
    }

    private void bindEffect(int effectID) {
        EffectAdapter.EffectItemList.EffectItem effect = effectSource.itemsById.get(effectID);
        // The artwork index saved as level is shown as the image resource, and the label as the
        // mode name.
        effectImage.setImageResource(effect.level);
        effectTypeText.setText(effect.label);
    }

    private EffectSelectionListener effectSelectionListener = new EffectSelectionListener() {
        @Override
        public void onEffectSelected(int effectId) {
            // アイコンを表示
            bindEffect(effectId);

            // モード変更
            if (listener2 != null && listener2.getCurrentEffect().getMode() != LiveSimulation.SoundFieldMode.fromCode(effectId)) {
                // Only a change of mode reaches the host, and the new LiveSimulation carries just
                // the chosen mode; picking the row whose code maps to the current mode sends
                // nothing.
                LiveSimulation info = new LiveSimulation();
                info.setMode(LiveSimulation.SoundFieldMode.fromCode(effectId));
                listener2.setEffectSetting(info);
            }
        }
    };

    @Click(R.id.effectSwitch)
    protected void onEffectSwitchClick(View view) {
        Switch switchExt = (Switch) view;
        // The switch has already toggled when the click arrives, so isChecked is the new state;
        // the host is told only when this differs from its own state.
        boolean enable = switchExt.isChecked();
        if (listener2 != null && listener2.isEffectEnabled() != enable) {
            listener2.setEffectEnabled(enable);
        }
    }

    private void showLiveSimulation(boolean requiresAnimation) {
        LibraryBrowserHost host = listener2;
        if(host == null) return;

        SourceType state = host.getLibraryState();
        // The effect is available only when the check returns OK; any other result shows the
        // banner, animated when requiresAnimation is true.
        ValidationResult result = ConfigValidator.checkEffectAllowed(SoundEffectType.LIVE_SIMULATION, state);
        boolean available = result == ValidationResult.OK;

        ViewGroup parent = (ViewGroup) getView();
        Context context = getContext();
        EqStatusBanner.update(context, !available, requiresAnimation, parent, state,
                generatedViewId);
    }
}
