/*
 * Shows a speaker level fine-tune control with the gain written as signed decibels, plus a chosen
 * feedback per level step: none, a view haptic constant, or a fixed vibration time. Two spinners
 * choose the feedback kind and its parameter. initViews, run once the views are bound and again
 * after a configuration change, wires the toolbar, spinners, level view, vibrator and the dialog
 * button. The dialog gets the five levels and the position, and a confirmed result comes back
 * through onActivityResult under DIALOG_REQUEST_CODE. Fields marked @InstanceState carry the
 * selections and levels across recreation. The host activity must implement
 * LibraryBrowserListener.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.fragment.LibraryBrowserListener;
import jp.selvedex.mle.soundtune.fragment.SpeakerLevelDialogFragment;
import jp.selvedex.mle.soundtune.model.BandSettings.SpeakerPosition;
import jp.selvedex.mle.soundtune.widget.SpLevelFineTuneView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.playground_ui03)
public class SpeakerLevelFragment extends Fragment {

	/**
	 * The spinner is filled from values() in declaration order, so a spinner index equals the
	 * ordinal of the chosen constant.
	 */
	protected enum HapticType {
		None,
		HapticFeedback,
		Vibrator
	}

	/**
	 * Each constant carries the HapticFeedbackConstants value passed to performHapticFeedback.
	 */
	protected enum HapticParam {
		LongPress(HapticFeedbackConstants.LONG_PRESS),
		VirtualKey(HapticFeedbackConstants.VIRTUAL_KEY),
		KeyboardTap(HapticFeedbackConstants.KEYBOARD_TAP),
		ClockTick(HapticFeedbackConstants.CLOCK_TICK),
		ContextClick(HapticFeedbackConstants.CONTEXT_CLICK);

		public final int feedbackConstant;

		HapticParam(int feedbackConstant) {
			this.feedbackConstant = feedbackConstant;
		}
	}

	/**
	 * Each constant also has a label for its spinner row, for example Time25 gives 25 and "25ms".
	 */
	protected enum VibrateTime {
		Time5(5),
		Time10(10),
		Time25(25),
		Time50(50),
		Time100(100);

		public final int durationMs;
		public final String durationLabel;

		VibrateTime(int durationMs) {
			this.durationMs = durationMs;
			// Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
			this.durationLabel = String.format(Locale.ENGLISH, "%dms", durationMs);
		}
	}

	/**
	 * Set in onAttach and cleared in onDetach, so calls through it are guarded by null checks.
	 */
	LibraryBrowserListener listener;
	@ViewById(R.id.nameText)
	TextView titleText;
	@ViewById(R.id.dialogButton)
	Button dialogButton;
	@ViewById(R.id.gainText)
	TextView gainText;
	@ViewById(R.id.levelView)
	SpLevelFineTuneView levelView;
	@ViewById(R.id.hapticTypeSpinner)
	Spinner hapticTypeSpinner;
	@ViewById(R.id.hapticParamSpinner)
	Spinner hapticParamSpinner;
	/**
	 * Last level taken from the user. Its only purpose is to skip repeat reports of the same
	 * value.
	 */
	@InstanceState
	protected int levelValue = 0;
	/**
	 * Five entries. onActivityResult reads indices 0 to 4 from the array that replaces this one.
	 */
	@InstanceState
	protected int[] levels = new int[] { -10, -5, 0, 5, 10 };
	@InstanceState
	protected SpeakerPosition position = SpeakerPosition.FrontLeft;

	/**
	 * Fetched in initViews, and only used when hapticType is Vibrator.
	 */
	private Vibrator vibrator;
	/**
	 * Kept so that showToast can cancel the toast still on screen before showing the next.
	 */
	private Toast toast;

	/**
	 * Reacts only to user changes that reach a new level. For example, a drag from 0 to 3 writes
	 * "+3dB" and stores 3, and a second report of 3 does nothing. The sign is always printed, so 0
	 * shows as "+0dB" and -2 shows as "-2dB".
	 */
	SpLevelFineTuneView.OnLevelChangeListener levelChangeListener = new SpLevelFineTuneView.OnLevelChangeListener() {
		@Override
		public void onLevelChanged(SpLevelFineTuneView view, int level, boolean fromUser) {
			if(fromUser && levelValue != level) {
				gainText.setText(String.format(Locale.ENGLISH, "%+ddB", level));
				levelValue = level;

				switch (hapticType) {
					case HapticFeedback:
						// FLAG_IGNORE_GLOBAL_SETTING plays the feedback even when haptics are off
						// in the system settings. The view-level setting still applies, which is
						// why initViews enables it.
						view.performHapticFeedback(hapticParam.feedbackConstant,
								HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
						break;

					case Vibrator:
						// Duration in milliseconds, taken from the VibrateTime chosen in the
						// parameter spinner.
						vibrator.vibrate(vibrateTime.durationMs);
						break;

					case None:
					default:
						break;
				}
			}
		}
	};
	/**
	 * The defaults are the first constants: None, LongPress and Time5.
	 */
	@InstanceState
	protected HapticType hapticType = HapticType.values()[0];
	@InstanceState
	protected HapticParam hapticParam = HapticParam.values()[0];
	@InstanceState
	protected VibrateTime vibrateTime = VibrateTime.values()[0];

	/**
	 * Also called from onConfigurationChanged after the layout is re-inflated, so each step here
	 * must be repeatable on fresh views.
	 */
	@AfterViews
	void initViews() {
		if(listener != null) {
			listener.configureToolbar(null, "Speaker Level Fine-tune", true);
		}

		titleText.setText("Speaker Level Fine-tune");

		// On the first call this runs while vibrator is still null, so the missing-vibrator toast
		// cannot appear then.
		refreshHapticSpinners();
		// Shows the restored or default level before any user input arrives.
		gainText.setText(String.format(Locale.ENGLISH, "%+ddB", levelValue));
		levelView.setListener(levelChangeListener);
		levelView.setLevel(levelValue);
		// Needed because performHapticFeedback respects the view's own enabled flag.
		levelView.setHapticFeedbackEnabled(true);

		vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpeakerLevelDialogFragment dialog = SpeakerLevelDialogFragment.newInstance(
                		levels, position, null, null);
                // The target fragment and request code let the dialog's result be delivered to
                // onActivityResult here.
                dialog.setTargetFragment(SpeakerLevelFragment.this, DIALOG_REQUEST_CODE);
                dialog.show(getParentFragmentManager(), null);
            }
        });
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or other results leave levels unchanged.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case DIALOG_REQUEST_CODE:
				// The new array replaces levels and is then read at indices 0 to 4.
				this.levels = data.getIntArrayExtra(SpeakerLevelDialogFragment.getContentView());
				// Shows the five returned values in a toast, for example "result=-10, -5, 0, 5,
				// 10".
				showToast(String.format(Locale.ENGLISH, "result=%d, %d, %d, %d, %d",
						levels[0], levels[1], levels[2], levels[3], levels[4]));
				break;
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement LibraryBrowserListener, otherwise attaching fails with
		// a RuntimeException.
		if (context instanceof LibraryBrowserListener) {
			listener = (LibraryBrowserListener) context;
		}
		else {
			throw new RuntimeException(context.toString() + " must implement IFragmentTransitionListener");
		}
	}

	/**
	 * Rebuilds the UI in place instead of recreating the fragment. It empties the existing root,
	 * inflates the layout into it, looks each view up again, and reruns initViews to restore
	 * texts, adapters and listeners. getView must be non-null here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		ViewGroup layout = (ViewGroup) getView();
		layout.removeAllViewsInLayout();
		inflater.inflate(R.layout.playground_ui03, layout);
		titleText = layout.findViewById(R.id.nameText);
		dialogButton = layout.findViewById(R.id.dialogButton);
		gainText = layout.findViewById(R.id.gainText);
		levelView = layout.findViewById(R.id.levelView);
		hapticTypeSpinner = layout.findViewById(R.id.hapticTypeSpinner);
		hapticParamSpinner = layout.findViewById(R.id.hapticParamSpinner);
		initViews();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Enables menu callbacks so the toolbar's home item reaches onOptionsItemSelected.
		setHasOptionsMenu(true);

		// Returns null so the subclass inflates the layout itself.
		return null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item is consumed only when a listener is attached. Otherwise it goes to the
		// default handling.
		if (item.getItemId() == android.R.id.home) {
			if (listener != null) {
				listener.onNavigationRequested();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rebuilds both spinners. A change of feedback kind rebuilds only the parameter spinner.
	 */
	private void refreshHapticSpinners() {
		updateHapticSpinners(true);
	}

	/**
	 * With updateList true the kind spinner is refilled and re-selected. In every case the
	 * parameter spinner is then rebuilt for the current hapticType.
	 */
	private void updateHapticSpinners(boolean updateList) {
		if (updateList) {
			ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(getContext(),
					android.R.layout.simple_spinner_item);
			typeAdapter.setDropDownViewResource(
					android.R.layout.simple_list_item_single_choice);
			for (HapticType type : HapticType.values()) {
				typeAdapter.add(type.name());
			}
			hapticTypeSpinner.setAdapter(typeAdapter);
			hapticTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					// The spinner reports its initial selection too. Comparing ordinals stops that
					// report from rebuilding the parameter spinner again when nothing changed.
					if (hapticType.ordinal() != i) {
						hapticType = HapticType.values()[i];
						updateHapticSpinners(false);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});
			// Puts the spinner on the restored kind. The listener above then sees the same ordinal
			// and does nothing.
			hapticTypeSpinner.setSelection(hapticType.ordinal());
		}

		// For None the spinner is only disabled and keeps whatever adapter it had before.
		hapticParamSpinner.setEnabled(hapticType != HapticType.None);

		switch (hapticType) {
			case HapticFeedback: {
				ArrayAdapter<String> paramAdapter = new ArrayAdapter<>(getContext(),
						android.R.layout.simple_spinner_item);
				paramAdapter.setDropDownViewResource(
						android.R.layout.simple_list_item_single_choice);
				for (HapticParam param : HapticParam.values()) {
					paramAdapter.add(param.name());
				}
				hapticParamSpinner.setAdapter(paramAdapter);
				hapticParamSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
						if (hapticParam.ordinal() != i) {
							// The ordinal equals the spinner index because the rows were added in
							// values() order.
							hapticParam = HapticParam.values()[i];
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {

					}
				});
				// Restores the stored parameter so a rebuild does not reset it to the first row.
				hapticParamSpinner.setSelection(hapticParam.ordinal());
				break;
			}

			case Vibrator: {
				ArrayAdapter<String> paramAdapter = new ArrayAdapter<>(getContext(),
						android.R.layout.simple_spinner_item);
				paramAdapter.setDropDownViewResource(
						android.R.layout.simple_list_item_single_choice);
				for (VibrateTime param : VibrateTime.values()) {
					paramAdapter.add(param.durationLabel);
				}
				hapticParamSpinner.setAdapter(paramAdapter);
				hapticParamSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
						if (vibrateTime.ordinal() != i) {
							vibrateTime = VibrateTime.values()[i];
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {

					}
				});
				// The parameter spinner is shared, so switching the kind swaps both its rows and
				// its listener.
				hapticParamSpinner.setSelection(vibrateTime.ordinal());
				// vibrator is null during the first initViews pass, so this check applies only to
				// later switches to Vibrator or to re-initialisation.
				if (vibrator != null && !vibrator.hasVibrator()) {
					showToast(String.format(Locale.ENGLISH,"I have no vibrator."));
				}
				break;
			}

			case None:
			default:
				break;
		}
	}

	/**
	 * Cancelling first keeps rapid messages from queueing behind each other.
	 */
	private void showToast(String message) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Matches the request code given to the dialog and checked in onActivityResult.
	 */
	private static final int DIALOG_REQUEST_CODE = 1;
}
