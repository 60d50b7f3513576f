/*
 * Concrete subclass of SpeakerFilterDialogFragment that supplies the argument, state and view
 * plumbing for the fields and click methods declared there. onCreate puts this instance's notifier
 * in place, registers for view changes, and copies the speaker states and layout from the
 * arguments, then lets saved state replace the states. onCreateView keeps the superclass's view or
 * inflates the filter dialog layout, and onViewCreated fires the notifier so onViewChanged binds
 * the car view and space, hooks the close and reset clicks and calls setupViews. Only the speaker
 * states are saved across recreation; the layout is always taken from the arguments. The nested
 * builder is what newInstance uses to create it.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.widget.SpCarView;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SpeakerFilterArgsFragment extends SpeakerFilterDialogFragment implements BeanHolder, HasViews, OnViewChangedListener {

    private View contentView;
    /**
     * Listeners registered in onCreate are kept here and notified from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Class-keyed beans for getBean and putBean; a repeated class overwrites the earlier bean.
     */
    private final Map<Class<?>, Object> objectGraph_ = new HashMap<Class<?> , Object>();

    public static SpeakerFilterArgsFragment.SpeakerFilterDialogFragmentBuilder builder() {
        return new SpeakerFilterArgsFragment.SpeakerFilterDialogFragmentBuilder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null view from the superclass takes precedence; otherwise the dialog layout is
        // inflated without attaching it to the container.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        contentView = view;
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_speaker_filter_dialog, container, false);
        }
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    private void init_(Bundle savedInstanceState) {
        // Registration goes to the notifier swapped in by onCreate; arguments are read before
        // saved state so restored states override them.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // No saved state on first creation, so the states from the arguments stay.
        if (savedInstanceState == null) {
            return;
        }
        // speakerStates is saved unconditionally, so a null array saved earlier comes back as null
        // here.
        speakerStates = savedInstanceState.getBooleanArray("speakerStates");
    }

    private void readArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // Missing keys leave the fields unchanged rather than setting them to null.
            if (args_.containsKey("speakerStates")) {
                speakerStates = args_.getBooleanArray("speakerStates");
            }
            if (args_.containsKey("speakerLayout")) {
                // The layout is not part of the saved state; fragment arguments are kept across
                // recreation, so this read supplies it again each time.
                speakerLayout = (SpeakerLayout) args_.getSerializable("speakerLayout");
            }
        }
    }

    @Override
    public <T> T getBean(Class<T> clazz) {
        return (T) objectGraph_.get(clazz);
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        objectGraph_.put(clazz, bean);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null before onCreateView and after onDestroyView, which is why onViewChanged checks each
        // result.
        return (contentView==null)?null:(T) contentView.findViewById(id);
    }

    /**
     * Setters write into the builder's argument bundle; build returns the subclass instance typed
     * as its parent.
     */
    public static class SpeakerFilterDialogFragmentBuilder extends FragmentBuilder<SpeakerFilterDialogFragmentBuilder, SpeakerFilterDialogFragment> {

        @Override
        public SpeakerFilterDialogFragment build() {
            SpeakerFilterArgsFragment fragment_ = new SpeakerFilterArgsFragment();
            fragment_.setArguments(args);
            return fragment_;
        }

        public SpeakerFilterArgsFragment.SpeakerFilterDialogFragmentBuilder setSpeakerStates(boolean[] speakerStates) {
            args.putBooleanArray("speakerStates", speakerStates);
            return this;
        }

        public SpeakerFilterArgsFragment.SpeakerFilterDialogFragmentBuilder setSpeakerLayout(SpeakerLayout speakerLayout) {
            args.putSerializable("speakerLayout", speakerLayout);
            return this;
        }
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Casts apply only to views found; a missing id leaves the field null.
        carView = ((SpCarView) hasViews.internalFindViewById(R.id.carView));
        spaceView = ((Space) hasViews.internalFindViewById(R.id.space));
        View view_closeButton = hasViews.internalFindViewById(R.id.closeButton);
        View view_resetText = hasViews.internalFindViewById(R.id.resetText);
        if (view_closeButton!= null) {
            view_closeButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SpeakerFilterArgsFragment.this.onCloseClicked();
                }

            }
            );
        }
        if (view_resetText!= null) {
            view_resetText.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SpeakerFilterArgsFragment.this.onResetClicked();
                }

            }
            );
        }
        // Called after both fields are bound and both click listeners are attached.
        setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is replaced only around init_ and super.onCreate, so this fragment's
        // registration goes to its own notifier and the previous one is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the states are written; the key matches both the argument key and the restore key.
        outState.putBooleanArray("speakerStates", this.speakerStates);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
        // Cleared so callbacks after the view is destroyed, such as onIndexChanged, do not
        // touch views that no longer exist.
        carView = null;
        spaceView = null;
    }

}
