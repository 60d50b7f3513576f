/*
 * A dialog anchored to the bottom of the screen that lets the user pick an integer from a stepped
 * range with a NumberPicker. The options give min, max, step, scale and a format that turns each
 * step into a label, and a picker index maps back to a value as index * step. The value goes out
 * as an Intent extra under "result", either to the target fragment's onActivityResult or to a
 * ResultListener host. It is sent on Done, and also on every change when applyOnChange is set. The
 * IndexCallback and ToggleCallback methods let other code re-sync or disable the picker.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_number_picker_dialog)
public class NumberPickerDialogFragment
        extends AppDialogs.SingleShowDialogFragment
        implements IndexCallback, ToggleCallback {

    public interface ResultListener {
        void onPickerResult(Intent result);
    }

    /**
     * The extra key that returnResult uses for the chosen value.
     */
    public static String getResultKey() {
        return "result";
    }

    /**
     * Saved in instance state, so a value changed in the dialog survives recreation.
     */
    @FragmentArg
    @InstanceState
    protected NumberPickerOptions options;

    /**
     * When true, every value change or picker click sends a result at once, not just Done.
     */
    @FragmentArg
    protected boolean applyOnChange = false;

    private void returnResult() {
        // A target fragment that still has a host takes the result; otherwise it goes to the
        // activity listener, and if there is neither, nothing is sent.
        final Fragment fragment = getTargetFragment();
        if (fragment == null || fragment.getHost() == null) {
            if (resultListener != null) {
                resultListener.onPickerResult(new Intent()
                        .putExtra(getResultKey(), options.value));
            }
        } else {
            fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                    new Intent()
                            .putExtra(getResultKey(), options.value));
        }
    }

    /**
     * Stores the argument itself as the value, with no step scaling, unlike the picker callbacks.
     */
    public void setSelectedValue(int index) {
        options.value = index;
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Makes the dialog window full width and anchors it to the bottom once the window exists.
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
        }
    }

    private ResultListener resultListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ResultListener) {
            resultListener = (ResultListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.CarProfileDialogTheme);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        resultListener = null;
    }

    @ViewById(R.id.npTitle)
    TextView titleView;
    @ViewById(R.id.datePicker)
    protected NumberPicker picker;

    @AfterViews
    protected void setupPicker() {
        // A positive title resource wins over the title string; with neither, the title view keeps
        // its layout text.
        if (options.titleRes > 0) {
            titleView.setText(options.titleRes);
        } else if (!TextUtils.isEmpty(options.title)) {
            titleView.setText(options.title);
        }
        // A format ending in "f" divides as float, while others use integer division, which
        // truncates. For example, min 0, max 20, step 5 and scale 10 give "0.0, 0.5, 1.0, 1.5,
        // 2.0" with "%.1f", but "0, 0, 1, 1, 2" with "%d".
        final boolean realNumber = options.format.endsWith("f");
        final List<String> labels = new ArrayList<>();
        for (int i = options.min; i <= options.max; i += options.step) {
            labels.add(realNumber ?
                    String.format(Locale.ENGLISH, options.format, (float)i / options.scale) :
                    String.format(Locale.ENGLISH, options.format, i / options.scale)
            );
        }
        picker.setDisplayedValues(labels.toArray(new String[0]));
        // Picker indices are min/step through max/step. For min 0, max 20 and step 5 this is 0 to
        // 4, one per label, and a value of 15 selects index 3.
        final int startIndex = options.min / options.step;
        final int endIndex = options.max / options.step;
        final int value = options.value / options.step;
        // Wrapping is off, so the wheel stops at both ends.
        picker.setWrapSelectorWheel(false);
        picker.setMinValue(startIndex);
        picker.setMaxValue(endIndex);
        picker.setValue(value);
        picker.setOnValueChangedListener(valueChangeListener);
        picker.setOnClickListener(clickListener);
        picker.invalidate();
    }

    NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // An index goes back to a value as index * step; for example, index 3 with step 5
            // gives 15.
            options.value = newVal * options.step;
            if ((applyOnChange))
                returnResult();
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tap commits the picker's current index the same way as a scroll.
            options.value = picker.getValue() * options.step;
            if ((applyOnChange))
                returnResult();
        }
    };

    public static NumberPickerDialogFragment newInstance(NumberPickerOptions options) {
        return newInstance(options, false);
    }

    /**
     * A step below 1 is rejected because setupPicker divides by it and advances its loop by it.
     * The instance comes from NumberPickerDialogFragment2's builder, with options and
     * applyOnChange passed as arguments.
     */
    public static NumberPickerDialogFragment newInstance(NumberPickerOptions options, boolean applyOnChange) {
        if (options.step < 1) {
            throw new RuntimeException(
                    NumberPickerDialogFragment.class + " requires option.step > 0"
            );
        }
        return NumberPickerDialogFragment2.builder()
                .setOption(options)
                .setOnTheFly(applyOnChange)
                .build();
    }

    @Override
    public void onToggled(boolean disabled) {
        // Before disabling, a synthetic ACTION_UP at (0,0), stamped 100 ms ahead, is sent to the
        // picker, so that a touch it is tracking is ended.
        if (disabled) {
            picker.onTouchEvent(MotionEvent.obtain(
                    SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis() + 100,
                    MotionEvent.ACTION_UP,
                    0f,
                    0f,
                    0
            ));
        }
        picker.setEnabled(!disabled);
    }

    @Override
    public void onIndexChanged(int index) {
        // The argument is ignored; the index is recomputed from the stored value, which re-syncs
        // the wheel with options.value.
        index = options.value / options.step;
        picker.setValue(index);
    }

    @Click({R.id.npDoneButton, R.id.npCancelButton})
    protected void onDoneClicked(View view) {
        // Done commits the current index and sends the result; Cancel sends nothing; both dismiss.
        if (view.getId() == R.id.npDoneButton) {
            options.value = picker.getValue() * options.step;
            returnResult();
        }
        dismiss();
    }

    /**
     * Holds the picker's range, format and current value; as a Parcelable it travels as a fragment
     * argument and in instance state.
     */
    public static class NumberPickerOptions implements Parcelable {

        private int value = 0;
        private int min = 0;
        private int max = 100;
        private int scale = 1;
        private int step = 1;
        private String format = "%d";
        /**
         * Read by setupPicker before title; no builder method sets it, so it stays 0 unless set
         * directly.
         */
        private int titleRes = 0;
        private String title;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the read order in the Parcel constructor, including title
            // before format; a mismatch would swap fields on restore.
            dest.writeInt(value);
            dest.writeInt(min);
            dest.writeInt(max);
            dest.writeInt(scale);
            dest.writeInt(step);
            dest.writeInt(titleRes);
            dest.writeString(title);
            dest.writeString(format);
        }

        /**
         * Defaults give the range 0 to 100 in steps of 1, with scale 1 and the "%d" format.
         */
        NumberPickerOptions() {
        }

        public static NumberPickerOptionsBuilder builder() {
            return new NumberPickerOptionsBuilder();
        }

        private NumberPickerOptions(Parcel in) {
            this.value = in.readInt();
            this.min = in.readInt();
            this.max = in.readInt();
            this.scale = in.readInt();
            this.step = in.readInt();
            this.titleRes = in.readInt();
            this.title = in.readString();
            this.format = in.readString();
        }

        public static final Creator<NumberPickerOptions> CREATOR = new Creator<NumberPickerOptions>() {
            @Override
            public NumberPickerOptions createFromParcel(Parcel source) {
                return new NumberPickerOptions(source);
            }

            @Override
            public NumberPickerOptions[] newArray(int size) {
                return new NumberPickerOptions[size];
            }
        };

        public static class NumberPickerOptionsBuilder {
            /**
             * The builder changes one shared instance, so each build returns that same object and
             * later setter calls also change options already built.
             */
            NumberPickerOptions options = new NumberPickerOptions();

            private NumberPickerOptionsBuilder() {
            }

            public NumberPickerOptionsBuilder value(int value) {
                options.value = value;
                return this;
            }

            public NumberPickerOptionsBuilder min(int min) {
                options.min = min;
                return this;
            }

            public NumberPickerOptionsBuilder max(int max) {
                options.max = max;
                return this;
            }

            public NumberPickerOptionsBuilder scale(int scale) {
                options.scale = scale;
                return this;
            }

            public NumberPickerOptionsBuilder step(int step) {
                options.step = step;
                return this;
            }

            public NumberPickerOptionsBuilder format(String format) {
                options.format = format;
                return this;
            }

            public NumberPickerOptionsBuilder title(String title) {
                options.title = title;
                return this;
            }

            public NumberPickerOptions build() {
                return options;
            }
        }
    }
}
