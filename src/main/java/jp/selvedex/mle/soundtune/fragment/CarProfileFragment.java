/*
 * Shows a car-profile form (brand, model, year of manufacture, steering side), optionally
 * prefilled from TuningData, and registers the result with the SoundTuneServiceClient singleton.
 * initViews builds the row list from labelIds, wraps it in ProfileAdapter and calls populateItems
 * to fill carProfile and set which rows stay editable. Row taps go through SelectionListener to
 * text-input or number-picker dialogs whose request codes are the row label ids, so
 * onActivityResult can write each answer back into carProfile and refresh. onRegisterClick then
 * edits, adds or overwrites a stored car, asking for confirmation before appending banks to an
 * existing match. Back and close act on the static CarListArguments.listType.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.CarListArguments;
import jp.selvedex.mle.soundtune.activity.SettingsBankActivity_;
import jp.selvedex.mle.soundtune.analytics.AnalyticsReporter;
import jp.selvedex.mle.soundtune.fonts.FontPaths;
import jp.selvedex.mle.soundtune.model.AppErrorCode;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog;
import jp.selvedex.mle.soundtune.model.Manufacturer;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.service.SoundTuneClient;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.soundtune.tuning.ModelYear;
import jp.selvedex.mle.soundtune.tuning.TuningData;
import jp.selvedex.mle.soundtune.tuning.TuningDataLoader;
import jp.selvedex.mle.soundtune.widget.AvatarDrawable;
import jp.selvedex.mle.soundtune.widget.SymbolButton;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_car_profile)
public class CarProfileFragment extends Fragment {

	/**
	 * The one profile object that the adapter, the dialogs and the register flow all read and
	 * change; kept in instance state so edits survive recreation.
	 */
	@FragmentArg @InstanceState
	protected CarProfile carProfile;
	@FragmentArg @InstanceState
	TuningData info;
	/**
	 * Saved in instance state so populateItems copies tuning data into carProfile only once and
	 * later user edits are not overwritten.
	 */
	@InstanceState
	boolean profileFilled;
	@ViewById(R.id.cpfModelText)
	TextView modelText;
	@ViewById(R.id.cpfBrandText)
	TextView brandText;
	@ViewById(R.id.cpfYearText)
	TextView yearText;
	@ViewById(R.id.cpfHandleLeftToggle)
	SymbolButton handleLeftToggle;
	@ViewById(R.id.cpfHandleRightToggle)
	SymbolButton handleRightToggle;
	@ViewById(R.id.cpfRegisterButton)
	Button registerButton;
	@ViewById(R.id.cpfCloseButton)
    Button closeButton;
	@ViewById(R.id.cpfTitleText)
	View titleText;
	@ViewById (R.id.recyclerView)
    RecyclerView recyclerView;
	private ProfileAdapter adapter;
	private AppDialogs.ResultListener cautionListener;
	/**
	 * Lower and upper bounds for the year picker; populateItems may narrow both from the tuning
	 * data's model-year range, and currentYear is also the picker's start value when no year is
	 * set.
	 */
	private int minYear = 1930;
	private int currentYear = Calendar.getInstance().get(Calendar.YEAR);
	/**
	 * Fixes the row order of the list, and each entry is also the row's lookup key in ItemRegistry
	 * and the request code of the dialog it opens.
	 */
	private int[] labelIds = {R.string.mycar_brand_name, R.string.mycar_model_name, R.string.mycar_year, R.string.mycar_handle_position};

	private SelectionListener listener = new SelectionListener() {
		@Override
		public void onItemSelected(int labelId) {
			// The label id is passed as the target request code, so the dialog's answer comes back
			// to onActivityResult under the same case label.
			if (labelId == R.string.mycar_brand_name || labelId == R.string.mycar_model_name) {
				if (getParentFragmentManager() != null) {
					AppDialogs.TextInputDialogFragment fragment = labelId == R.string.mycar_brand_name
							? AppDialogs.TextInputDialogFragment.createCarBrandInput(labelId, carProfile.getBrand(), false)
							: AppDialogs.TextInputDialogFragment.createCarModelInput(labelId, carProfile.getType(), false);
					fragment.setTargetFragment(CarProfileFragment.this, labelId);
					fragment.show(getParentFragmentManager(), AppDialogs.TextInputDialogFragment.class.getName());
				}

			} else if (labelId == R.string.mycar_year) {
				// A year of 0 means unset, so the picker starts at currentYear; with no model-year
				// limits it offers 1930 up to the current calendar year.
				NumberPickerDialogFragment fragment = NumberPickerDialogFragment.newInstance(NumberPickerDialogFragment.NumberPickerOptions.builder()
                        .value(carProfile.getYearOfManufacture() == 0 ? currentYear : carProfile.getYearOfManufacture())
                        .min(minYear)
                        .max(currentYear)
                        .build());
                fragment.setTargetFragment(CarProfileFragment.this, labelId);
				fragment.show(getParentFragmentManager(), NumberPickerDialogFragment.class.getName());

			} else {
				/* no-op */
			}
		}
		@Override
		public void onHandleChanged(CarProfile.SteeringSide handle) {
			// Only the header views need refreshing here; the adapter's radio buttons already show
			// the new side.
			updateViews();
		}
	};

	/**
	 * finish parent activity
	 */
	private void finishActivity() {
		Activity parentActivity = getActivity();
		if (parentActivity != null) {
			parentActivity.finish();
		} else {
			/* no-op */
		}
	}

	/**
	 * add car profile item
	 */
	private void addCarProfile() {
	    // The new car's index is not returned, so callers look it up again with findCarIndex
	    // afterwards.
	    SoundTuneServiceClient.getInstance().addCar(carProfile);
	}

	@Override
	public void onAttach(@NonNull final Context context) {
		super.onAttach(context);
		ComponentActivity activity = getActivity();
		if(activity != null) {
			// Tied to this fragment's lifecycle, and created enabled, so every back press is
			// consumed while the fragment is attached; for listType values other than 1, 2 or 3 it
			// is swallowed without doing anything.
			activity.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					switch (CarListArguments.listType) {
						case 1:
						case 2:
							closeFragment();
							break;
						case 3:
							finishActivity();
							break;
                        default:
                            /* do nothing */
					}
				}
			});
		}
		else{/* no-op */}
	}
	/**
	 * close this fragment
	 */
	private void closeFragment() {
		FragmentManager manager = getParentFragmentManager();
		if (manager != null) {
			// The fragment is removed in its own transaction before the back stack is popped.
			manager.beginTransaction().remove(this).commit();
			manager.popBackStack();
		} else {
			/* no-op */
		}
	}

	/**
	 * update the selected car profile item
	 */
	private void updateCarProfile() {
		final SoundTuneClient soundTuneService = SoundTuneServiceClient.getInstance();
		// Writes into whichever slot the service currently marks as selected, not a slot found by
		// matching the profile.
		soundTuneService.editCar(soundTuneService.getSelectedCarIndex(), carProfile);
	}

	/**
	 * show the car profile values
	 */
	private void updateViews() {
		brandText.setText(carProfile.getBrand());
		modelText.setText(carProfile.getType());
		// A year of 0 is shown as empty text rather than "0".
		yearText.setText(carProfile.getYearOfManufacture() == 0 ? null : String.valueOf(carProfile.getYearOfManufacture()));
		handleLeftToggle.setChecked(carProfile.getHandle() == CarProfile.SteeringSide.LEFT);
		handleRightToggle.setChecked(carProfile.getHandle() == CarProfile.SteeringSide.RIGHT);
		// Registration is only possible once CarProfile.isComplete accepts the profile.
		registerButton.setEnabled(CarProfile.isComplete(carProfile));
	}

	/**
	 * overwrite bank item
	 * @param selectedPosition index of the car profile
	 */
	private void overwriteBankItem(final int selectedPosition) {
		final SoundTuneClient soundTuneService = SoundTuneServiceClient.getInstance();
		// Only the bank list of the stored car changes: the new profile's banks are appended to
		// it, and its other fields are kept.
		final CarProfile item = (CarProfile) soundTuneService.getCars().get(selectedPosition);
		item.getBanks().addAll(carProfile.getBanks());
		soundTuneService.editCar(selectedPosition, item);
	}

	/**
	 * open settings-bank
	 * @param selectedPosition index of the car profile
	 */
	private void openSettingsBank(final int selectedPosition) {
		// Nothing opens unless listType is 1; the bank type passed on comes from the tuning data's
		// preset type, with 4 used both for other preset types and for no tuning data.
		if (CarListArguments.listType == 1) {
			final int which;
			if (info != null) {
				switch (info.getPresetType()) {
					case MAZDA_PRESET:
						which = 1;
						break;
					case GENERAL_PRESET:
						which = 2;
						break;
					case TEMPLATE:
						which = 3;
						break;
					default:
						which = 4;
						break;
				}
			} else {
				which = 4;
			}
			startActivity(SettingsBankActivity_.intent(getContext()).bankType(which).carIndex(selectedPosition).get());
		} else {
			/* no-op */
		}
	}

	//*************************************************
	// UIEvent
	//*************************************************
	@Click(R.id.cpfRegisterButton)
	void onRegisterClick() {
		final SoundTuneClient soundTuneService = SoundTuneServiceClient.getInstance();
		if (info != null) {
			// Banks built from the tuning data for the chosen steering side are appended to the
			// profile before it is stored or merged.
			carProfile.getBanks().addAll(info.buildDisplayItems(getContext(), carProfile.getHandle()));
		} else {
			/* no-op */
		}
		// When the current car is incomplete its selected slot is replaced by this profile, and
		// the settings bank opens at the index found for the profile afterwards.
		if (!CarProfile.isComplete(soundTuneService.getCurrentCar())) {
			updateCarProfile();
			openSettingsBank(soundTuneService.findCarIndex(carProfile));
			finishActivity();
		} else {
			// A negative index means no stored car matches the profile, so it is appended as a new
			// car.
			final int selectedPosition = soundTuneService.findCarIndex(carProfile);
			if (selectedPosition < 0) {
				addCarProfile();
				openSettingsBank(soundTuneService.findCarIndex(carProfile));
				finishActivity();
			} else {
				// A match that would receive banks needs confirmation first; the listener keeps
				// selectedPosition so the answer can be applied later.
				if (carProfile.getBanks().size() > 0) {
					cautionListener = new AppDialogs.ResultListener() {
						@Override
						public void onResult(int requestCode, int resultCode, Intent data) {
                            // resultCode here is the dialog's "result" extra, not the activity
                            // result code; any answer other than OK clears the banks appended
                            // above, so the next register click does not add them twice.
                            if (requestCode == R.string.app_caution541_title && resultCode == Activity.RESULT_OK) {
                                overwriteBankItem(selectedPosition);
                                openSettingsBank(selectedPosition);
                                finishActivity();
                            } else {
                                carProfile.getBanks().clear();
                            }
						}
					};
					final AppErrorCode errorCode = AppErrorCode.APPERR_541;
					final AppDialogs.MessageDialogFragment fragment = AppDialogs.MessageDialogFragment.createWithBody(R.string.app_caution541_title,
							errorCode.getTitleResId(), getString(errorCode.getBodyResId()) + "\n" + errorCode.getFormattedErrorCode(getContext()),
							R.string.ok, R.string.cancel);
					fragment.setTargetFragment(this, R.string.app_caution541_title);
					fragment.show(getParentFragmentManager(), AppDialogs.MessageDialogFragment.class.getName());
				} else {
					// With no banks to append, the stored match is left unchanged apart from the
					// edit call, and the flow goes straight on.
					overwriteBankItem(selectedPosition);
					openSettingsBank(selectedPosition);
					finishActivity();
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every dialog reports the user's choice in its "result" extra, read with -2 as the
		// default when it is missing; nothing is processed unless the outer result code is OK.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode){
		case R.string.app_caution541_title:
			// cautionListener is set in onRegisterClick just before the caution dialog is shown.
			// After the fragment is recreated it is gone, so the stored profile is used directly.
			if (cautionListener != null) {
				cautionListener.onResult(requestCode, data.getIntExtra("result", -2), data);
			} else if (data.getIntExtra("result", -2) == Activity.RESULT_OK) {
				// The position is looked up again because the one captured in the listener was not
				// kept.
				final int selectedPosition = SoundTuneServiceClient.getInstance().findCarIndex(carProfile);
				overwriteBankItem(selectedPosition);
				openSettingsBank(selectedPosition);
				finishActivity();
			} else {
				carProfile.getBanks().clear();
			}
			break;

		case R.string.mycar_brand_name:
			if (data.getIntExtra("result", -2) == Activity.RESULT_OK) {
				carProfile.setBrand(data.getStringExtra("text"));
			} else {
				/* no-op */
			}
			break;
		case R.string.mycar_model_name:
			if (data.getIntExtra("result", -2) == Activity.RESULT_OK) {
				carProfile.setType(data.getStringExtra("text"));
			} else {
				/* no-op */
			}
			break;
		case R.string.mycar_year:
            // The picker's answer is stored under its own result key; if the extra is missing, the
            // current year is kept.
            carProfile.setYearOfManufacture(data.getIntExtra(NumberPickerDialogFragment.getResultKey(), carProfile.getYearOfManufacture()));
			break;
		default :
			break;
		}

		// Only answers that change a profile field need the list and the header redrawn.
		if (requestCode == R.string.mycar_brand_name
				|| requestCode == R.string.mycar_model_name
				|| requestCode == R.string.mycar_year) {
			adapter.notifyDataSetChanged();
			updateViews();
		} else {
			/* no-op */
		}
	}

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The layout is inflated here directly.
		return inflater.inflate(R.layout.fragment_car_profile, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each time the screen comes to the front it is reported to analytics under the
		// register-car screen name.
		AnalyticsReporter.getInstance().reportScreen(AnalyticsReporter.ScreenName.processor_root_register_car);
	}

	// ********************************************
	// static function
	// ********************************************
	/**
	 * @param carProfile CarProfile
	 * @param info TuningData
	 * @return new fragment
	 */
	public static CarProfileFragment newInstance(CarProfile carProfile, TuningData info) {
        // Builds the fragment through the binder class, which carries carProfile and info as
        // fragment arguments.
        return CarProfileFragmentBinder.builder().setCarProfile(carProfile).setInfo(info).build();
	}

	@AfterViews
	void initViews() {
		// populateItems runs before setAdapter so that filled values and enabled flags are in
		// place at the first bind; if the list view is missing, the profile is not filled at all.
		if (recyclerView != null) {
            final ProfileAdapter.ItemRegistry itemRegistry = new ProfileAdapter.ItemRegistry(labelIds);
            adapter = new ProfileAdapter(itemRegistry.items, carProfile, info, listener);
			populateItems(itemRegistry);
            recyclerView.setAdapter(adapter);
        }
		updateViews();
	}

	/**
	 * Fill the profile from the tuning data and set which items stay editable.
	 * @param viewRegistry item registry
	 */
	private void populateItems(final ProfileAdapter.ItemRegistry viewRegistry) {
		final Context context = getContext();
		// Without tuning data or an attached context the profile stays as given and every row
		// keeps its default enabled state.
		if (info == null || context == null) {
			return;
		}

		final String brand = TuningDataLoader.getLocalizedString(info.getBrandName(), context);
		final String carModel = TuningDataLoader.getLocalizedString(info.getCarModelName(), context);
		final CarProfile.SteeringSide handle = info.getHandlePosition();

		if (!profileFilled) {
			carProfile.setBrand(brand);
			carProfile.setType(carModel);
			carProfile.setHandle(handle);
			// resolveYear prefers the model year's default year and falls back to the profile's
			// own year.
			carProfile.setYearOfManufacture(resolveYear(carProfile, info));
			profileFilled = true;
		}

        long start = info.getModelYear().getStartYear();
        long end = info.getModelYear().getEndYear();
		// Unset limits keep the defaults; e.g. a range that starts in a given year and ends at the
		// current year raises minYear only, and currentYear keeps its value.
		if (start != ModelYear.UNSET) {
			minYear = (int) start;
		}
		if (end != ModelYear.CURRENT_YEAR) {
			currentYear = (int) end;
		}

		// A row stays editable when the tuning data allows changes or left the value blank; e.g. a
		// fixed brand that resolves to "" is still editable so the user can fill it in.
		viewRegistry.setItemEnabled(R.string.mycar_brand_name, info.getBrandNameModifiable() || brand.equals(""));
		viewRegistry.setItemEnabled(R.string.mycar_model_name, info.getCarModelNameModifiable() || carModel.equals(""));
		// UNKNOWN counts as blank for the steering side, so that row is then always enabled.
		viewRegistry.setItemEnabled(R.string.mycar_handle_position, info.getHandlePositionChangeable() || (handle == CarProfile.SteeringSide.UNKNOWN));

        // Unlike the one-time fill above, the manufacturer, supported processors and enabled flag
        // are set on every call.
        carProfile.setCarManufacturer(Manufacturer.NONE);
        final HashSet<DeqModelCatalog.DeqModel> supportedProcessors = info.getSupportedProcessors();
        carProfile.getSupportedProcessors().addAll(supportedProcessors);

		carProfile.setEnabled(info.isPreset());
	}

	/**
	 * @param carProfile Existing profile
	 * @param tuningData TuningData
	 * @return year of manufacture
	 */
	private static int resolveYear(final CarProfile carProfile, final TuningData tuningData) {
		// Returns 0 only when no profile is given; a default year that ModelYear.toYear cannot
		// turn into a number falls back to the stored year.
		int year;
		if (carProfile != null) {
			if(tuningData != null) {
				final Integer defaultYear = ModelYear.toYear(tuningData.getModelYear().getDefaultYear());
				year = defaultYear == null ? carProfile.getYearOfManufacture() : defaultYear;
			} else {
				year = carProfile.getYearOfManufacture();
			}
		} else {
			year = 0;
		}
		return year;
	}

	@Click(R.id.cpfCloseButton)
	void onCloseClick() {
		// Follows the same listType rules as the back-press callback.
		switch (CarListArguments.listType) {
			case 1:
			case 2:
				closeFragment();
				break;
				case 3:
					finishActivity();
				break;
            default:
                /* do nothing */
		}
	}

    /**
     * Binds one row per ProfileItem and reads the values to show straight from the shared
     * carProfile, so notifyDataSetChanged is enough to show edits.
     */
    private static class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder> {

		private final List<ItemRegistry.ProfileItem> items;
		private final CarProfile carProfile;
        private final TuningData info;
        private final SelectionListener listener;

        private ProfileAdapter(final List<ItemRegistry.ProfileItem> items, final CarProfile carProfile, final TuningData info, final SelectionListener listener) {
            this.items = items;
            this.listener = listener;
            this.carProfile = carProfile;
            this.info = info;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        @NonNull
        public ProfileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final Context context = parent.getContext();
            return new ProfileViewHolder(LayoutInflater.from(context).inflate(R.layout.fragment_car_profile_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ProfileViewHolder holder, int position) {
            final ProfileViewHolder vh = holder;
            vh.item = vh.item = items.get(position);

            // Get principal options.
            final Context context = vh.rootView.getContext();
            final boolean enabled = vh.item.enabled;

            // Empty text fields and a zero year show a prompt string instead of the value.
            vh.contentText.setText(vh.item.labelId);
            switch (vh.item.labelId) {
                case R.string.mycar_brand_name:
                    ((TextView) vh.detailText).setText(carProfile.getBrand().isEmpty()
                            ? context.getString(R.string.please_enter_text)
                            : carProfile.getBrand());
                    break;

                case R.string.mycar_model_name:
                    ((TextView) vh.detailText).setText(carProfile.getType().isEmpty()
                            ? context.getString(R.string.please_enter_text)
                            : carProfile.getType());
                    break;

                case R.string.mycar_year:
                    ((TextView) vh.detailText).setText(carProfile.getYearOfManufacture() == 0 ?
                            context.getString(R.string.please_select) : String.valueOf(carProfile.getYearOfManufacture()));
                    break;

                // The steering-side row has no detail text; it is shown by the radio group below.
                case R.string.mycar_handle_position:
                    break;

                default:
                    ((TextView) vh.detailText).setText("");
                    break;
            }

            // The same icon drawable is built for both radios, each tinted with its radio's button
            // tint list so it follows the checked state.
            if(vh.item.labelId == R.string.mycar_handle_position){
                vh.detailText.setVisibility(View.INVISIBLE);
                vh.handleGroup.setVisibility(View.VISIBLE);

                final Typeface typeface = Typeface.createFromAsset(context.getAssets(), FontPaths.getFontPath());
                final AvatarDrawable handleLeftPicto = new AvatarDrawable.IconDrawableBuilder(vh.rootView.getContext())
                        .text("\ue945")
                        .textSize(96.0F)
                        .typeface(typeface)
                        .build3();
                handleLeftPicto.setTextColors(vh.handleRadios[0].getButtonTintList());
                vh.handleRadios[0].setCompoundDrawablesWithIntrinsicBounds(null, handleLeftPicto, null, null);

                final AvatarDrawable handleRightPicto = new AvatarDrawable.IconDrawableBuilder(vh.rootView.getContext())
                        .text("\ue945")
                        .textSize(96.0F)
                        .typeface(typeface)
                        .build3();
                handleRightPicto.setTextColors(vh.handleRadios[1].getButtonTintList());
                vh.handleRadios[1].setCompoundDrawablesWithIntrinsicBounds(null, handleRightPicto, null, null);

                // Update profile items.
                vh.handleRadios[0].setChecked(carProfile.getHandle() == CarProfile.SteeringSide.LEFT);
                vh.handleRadios[1].setChecked(carProfile.getHandle() == CarProfile.SteeringSide.RIGHT);


            }else{
                vh.detailText.setVisibility(View.VISIBLE);
                ((TextView) vh.detailText).setEnabled(false);
                vh.handleGroup.setVisibility(View.GONE);
            }

            // Hook listeners.
            vh.contentFrame.setEnabled(enabled);

            if(vh.item.labelId == R.string.mycar_handle_position){

                // The click handler is always attached, but a disabled row's radios cannot be
                // clicked.
                for (View handleRadio : vh.handleRadios) {
                    handleRadio.setOnClickListener(handleClickListener);
                    handleRadio.setClickable(enabled);
                }
            }
            else{
                // Only enabled text rows get a click handler that opens the matching dialog
                // through the fragment's listener.
                if (enabled) {
                    vh.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onItemSelected(vh.item.labelId);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Holds one row's views; the radio group is used only by the steering-side row.
         */
        public class ProfileViewHolder extends RecyclerView.ViewHolder {
            public ItemRegistry.ProfileItem item;

            private final View contentFrame;
            public final View rootView;
            public final TextView contentText;
            public final TextView detailText;
            private final RadioGroup handleGroup;
            private final RadioButton[] handleRadios;


            private ProfileViewHolder(View view) {
                super(view);
                // Index 0 is the left radio and index 1 the right one, matching the binding code
                // above.
                handleRadios = new RadioButton[2];
                rootView = view;
                contentFrame = view.findViewById(R.id.contentFrame);
                contentText = view.findViewById(R.id.contentText);
                detailText = view.findViewById(R.id.detailText);
                handleGroup = view.findViewById(R.id.handleGroup);
                handleRadios[0] = view.findViewById(R.id.handleLeftRadio);
                handleRadios[1] = view.findViewById(R.id.handleRightRadio);
            }

            @NonNull
            @Override
            public String toString() {
                return super.toString() + " '" + contentText.getText() + "'";
            }
        }

        /**
         * Reacts only to a radio that ends up checked; any radio whose id is not the left one sets
         * RIGHT, and the fragment is then told to refresh its header.
         */
        private View.OnClickListener handleClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final RadioButton handleButton = (RadioButton) view;
                if (handleButton.isChecked()) {
                    carProfile.setHandle(view.getId() == R.id.handleLeftRadio
                            ? CarProfile.SteeringSide.LEFT : CarProfile.SteeringSide.RIGHT);

                    if (listener != null) {
                        listener.onHandleChanged(carProfile.getHandle());
                    }
                }
            }
        };

		/**
		 * Keeps the rows both in display order and by label id; with a repeated label id the list
		 * holds both entries, but the map and setItemEnabled reach only the last one.
		 */
		private static class ItemRegistry {
			final List<ProfileItem> items = new ArrayList<>();
			final Map<Integer, ProfileItem> itemsById = new HashMap<>();

			ItemRegistry(final int[] labelIds) {
				if(labelIds != null) {
					for (int labelId : labelIds) {
						addItem(new ProfileItem(labelId));
					}
				}
			}

			/**
			 * Add item
			 * @param item ProfileItem
			 */
			private void addItem(final ProfileItem item) {
				items.add(item);
				itemsById.put(item.labelId, item);
			}

			/**
			 * Set enable flag
			 * @param labelId Target
			 * @param enabled Flag
			 */
			private void setItemEnabled(final int labelId, final boolean enabled) {
				// An unknown label id is ignored.
				final ProfileItem item = itemsById.get(labelId);
				if (item != null) {
					item.enabled = enabled;
				}
			}

            public class ProfileItem {
				public final int labelId;
				/**
				 * Rows start enabled and are only disabled by populateItems.
				 */
				private boolean enabled = true;

				ProfileItem(final int labelId) {
					this.labelId = labelId;
				}
			}
        }

    }

    /**
     * Lets the adapter hand row taps and steering-side changes back to the fragment without
     * holding a reference to it.
     */
    private interface SelectionListener {
		void onItemSelected(final int labelId);
		void onHandleChanged(final CarProfile.SteeringSide selected);
	}

}
