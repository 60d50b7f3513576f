/*
 * Lists car registration choices as buttons in a RecyclerView and opens the next screen for the
 * chosen one inside the host activity. The list is built from optionIds, and each string resource
 * id serves as both the button label and the option key. The first option is hidden unless the
 * service client supports one of the two MZ models. A tap flows from the view holder through
 * itemListener to openNextScreen, which replaces the CarCreatingActivity container and adds the
 * transaction to the back stack. Both back and the close button finish the activity.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_register_car_dialog)
public class CarRegisterFragment extends  Fragment{
    /**
     * The array order is the display order. Each id is also the key looked up in itemsById and
     * compared in openNextScreen.
     */
    private final int[] optionIds = {
            R.string.add_new_car_button__d_e_q1000_a_m_z,
            R.string.add_new_car_button__d_e_q_s1000_a__d_e_q1000_a
    };

    @ViewById(R.id.recyclerView)
    RecyclerView recyclerView;
    private CarOptionAdapter adapter;
    private CarOptionAdapter.CarOptionList carItems;
    private OnOptionSelectedListener itemListener = new OnOptionSelectedListener() {
        @Override
        public void onOptionSelected(int id) {
            openNextScreen(id);
        }
    };
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ComponentActivity activity = getActivity();
        if (activity != null) {
            // Registered with this fragment as lifecycle owner, so the callback is active only
            // while the fragment is started. It is removed when the fragment is destroyed.
            activity.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    finishActivity();
                }
            });
        }

    }
    /**
     * Inflates the layout without attaching it; the subclass keeps this result as its root view.
     */
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_register_car_dialog, container, false);
    }

    /**
     * Always returns the CarRegisterFragmentImpl subclass, which binds recyclerView and the close
     * button before setupViews runs.
     */
    public static CarRegisterFragment newInstance() {
        return CarRegisterFragmentImpl.builder().build();
    }

    @AfterViews
    void setupViews() {
        // recyclerView stays null if the layout lacks that view, and then no list or adapter is
        // created.
        if (recyclerView != null) {
            carItems = new CarOptionAdapter.CarOptionList(optionIds);

            // Visibility is set before the adapter is built, so the first bind already hides an
            // unsupported option.
            updateMzOption();
            // The adapter shares the same CarOption objects, so a later visibility change only
            // needs a notify.
            adapter = new CarOptionAdapter(carItems.items, itemListener);
            recyclerView.setAdapter(adapter);
        }
    }
    @Click(R.id.closeButton)
    void onCloseClicked() {
        finishActivity();
    }

    private void openNextScreen(int id) {

        BaseMazdaPresetFragment presetFragment;
        SelectSettingTypeFragment settingTypeFragment;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Ids are compared with the same string resources that label the buttons; an id
            // matching neither option does nothing.
            if (id == R.string.add_new_car_button__d_e_q1000_a_m_z) {
                presetFragment = BaseMazdaPresetFragment.newInstance();
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.CarCreatingActivity, presetFragment)
                        .addToBackStack(null)
                        .commit();
            } else if (id == R.string.add_new_car_button__d_e_q_s1000_a__d_e_q1000_a) {
                // Only the second option passes its id on to the next screen.
                settingTypeFragment = SelectSettingTypeFragment.newInstance(id);
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.CarCreatingActivity, settingTypeFragment)
                        .addToBackStack(null)
                        .commit();
            }
        }

    }
    private void finishActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
    /**
     * Public entry that re-checks model support and rebinds the list, using the carItems built in
     * setupViews.
     */
    public void reload() {
        refreshAll();
    }
    private void refreshAll() {
        updateMzOption();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void updateMzOption() {
        // True if the service client supports either DEQ_1000A_MZ or DEQ_1000A_MZ_MK2.
        boolean visible =
               SoundTuneServiceClient.getInstance().isModelSupported(DeqModelCatalog.DeqModel.DEQ_1000A_MZ)
                || SoundTuneServiceClient.getInstance().isModelSupported(DeqModelCatalog.DeqModel.DEQ_1000A_MZ_MK2);
        // Hiding only sets a flag, so the item count and positions stay the same.
        carItems.setItemVisible(R.string.add_new_car_button__d_e_q1000_a_m_z, visible);
    }
    private interface OnOptionSelectedListener {
        void onOptionSelected(int id);
    }
    /**
     * Adapter over a fixed list: hidden options still take a position but bind as GONE.
     */
    private static class CarOptionAdapter extends RecyclerView.Adapter<CarOptionAdapter.OptionViewHolder> {
        private final List<CarOptionList.CarOption> items;
        private final OnOptionSelectedListener listener;
        private CarOptionAdapter(List<CarOptionList.CarOption> items, OnOptionSelectedListener listener) {
            this.items = items;
            this.listener = listener;
        }

        /**
         * バインドしたアイテムの状態に応じて画面更新する。
         */
        @Override
        public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
            holder.item = items.get(position);
            // Only visible items get text and a click listener. A hidden row keeps whatever it had
            // from an earlier bind, but it is not shown.
            if (holder.item.visible) {
                holder.button.setText(holder.item.id);
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Reads holder.item at click time, so it reports the option most
                            // recently bound to this holder.
                            listener.onOptionSelected(holder.item.id);
                        }
                    }
                });
                holder.itemLayout.setVisibility(View.VISIBLE);
            } else {
                holder.itemLayout.setVisibility(View.GONE);
            }
        }
        @NonNull
        @Override
        public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.fragment_register_car_dialog_item, parent, false);
            return new OptionViewHolder(v);
        }
        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * アダプター → View へ渡すデータを保持するクラス
         */
        private static class CarOptionList {
            /**
             * Both collections hold the same CarOption objects: items keeps the order, and
             * itemsById gives lookup by string id.
             */
            final List<CarOption> items;
            final SparseArray<CarOption> itemsById;
            CarOptionList(int[] ids) {
                items = new ArrayList<>();
                itemsById = new SparseArray<>();
                // A null array yields an empty list.
                if (ids != null) {
                    for (int id : ids) {
                        addItem(new CarOption(id));
                    }
                }

            }
            public class CarOption {
                public final int id;
                /**
                 * Starts true; only setItemVisible changes it.
                 */
                private boolean visible = true;
                CarOption(int id) {
                    this.id = id;
                }
            }
            private void addItem(CarOption item) {
                items.add(item);
                itemsById.put(item.id, item);
            }

            /**
             * Precondition: key must be one of the ids given to the constructor, otherwise get
             * returns null and the assignment throws.
             */
            private void setItemVisible(int key, boolean visible) {
                CarOption item = itemsById.get(key);
                item.visible = visible;
            }
        }

        /**
         * Holds the row's button and container plus the CarOption currently bound to it.
         */
        public class OptionViewHolder extends RecyclerView.ViewHolder {
            private final Button button;
            public CarOptionList.CarOption item;
            private final ConstraintLayout itemLayout;

            private OptionViewHolder(View itemView) {
                super(itemView);
                button = itemView.findViewById(R.id.registerButton);
                itemLayout = itemView.findViewById(R.id.itemLayout);
            }
        }
    }
}
