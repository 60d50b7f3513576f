/*
 * Supplies the AndroidAnnotations plumbing for SpeakerLevelDialogFragment. Before the base
 * onCreate it reads the builder arguments (levels, position, valid positions, layout) and then any
 * saved state, which also carries clipboardLevel. When the view is created it binds the five
 * annotated views, wires the copy and paste clicks and calls initViews, and onDestroyView clears
 * those references. newInstance creates instances through the nested builder, which writes each
 * value under the key restoreArguments reads.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.BandSettings.SpeakerPosition;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.widget.SpLevelFineTuneView;
import jp.selvedex.mle.soundtune.widget.SpSwitcherView;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SpeakerLevelDialogFragmentImpl extends SpeakerLevelDialogFragment implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Root view; lookups through internalFindViewById return null while it is null.
     */
    private View rootView;
    private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    /**
     * Beans registered through putBean, looked up by exact class; a class never put gives null.
     */
    private final Map<Class<?>, Object> beans = new HashMap<>();

    @Override
    public <T> T getBean(Class<T> beanClass) {
        return (T) beans.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans.put(beanClass, bean);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (rootView == null ? null : (T) rootView.findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Same swap as in the tab fragment: the registration in init_ goes to this fragment's
        // notifier, and whichever notifier was current before is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
        // All fields are filled before the base onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to inflating the dialog layout when the base returns no view, without
        // attaching it to container.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_speaker_level_dialog, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The base onDestroyView runs first and still uses levelView to drop its listener, so the
        // fields are cleared only after it returns.
        super.onDestroyView();
        rootView = null;
        positionText = null;
        levelText = null;
        levelView = null;
        switcherView = null;
        pasteButton = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Five keys are written, and restoreState reads the same five. clipboardLevel is stored as
        // a Serializable Integer, so a null value comes back as null.
        outState.putIntArray("levels", speakerLevels);
        outState.putSerializable("position", position);
        outState.putSerializable("positions", validPositions);
        outState.putSerializable("speakerLayout", speakerLayout);
        outState.putSerializable("clipboardLevel", clipboardLevel);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Lookups run on the created view; a field whose id is missing from the layout stays null.
        positionText = (TextView) hasViews.internalFindViewById(R.id.positionText);
        levelText = (TextView) hasViews.internalFindViewById(R.id.levelText);
        levelView = (SpLevelFineTuneView) hasViews.internalFindViewById(R.id.levelView);
        switcherView = (SpSwitcherView) hasViews.internalFindViewById(R.id.switcherView);
        pasteButton = (Button) hasViews.internalFindViewById(R.id.pasteButton);

        // The copy button has no field, so it is found here only to attach its click.
        View view_copyButton = hasViews.internalFindViewById(R.id.copyButton);
        if (view_copyButton != null) {
            view_copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCopyClicked();
                }
            });
        }

        // The null check covers a layout without the paste button.
        if (pasteButton != null) {
            pasteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPasteClicked();
                }
            });
        }
        // Runs last, once every field and click handler is set.
        initViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged through the notifier registered in onCreate.
        viewChangedNotifier.notifyViewChanged(this);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Arguments come first and saved state second, so values saved at recreation replace the
        // original arguments, including a position changed by the switcher or levels edited by the
        // user.
        restoreArguments();
        restoreState(savedInstanceState);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        // When a bundle exists, each field takes the saved value. clipboardLevel only ever comes
        // from here, because the builder has no argument for it.
        speakerLevels = savedInstanceState.getIntArray("levels");
        position = (SpeakerPosition) savedInstanceState.getSerializable("position");
        validPositions = (SpeakerPosition[]) savedInstanceState.getSerializable("positions");
        speakerLayout = (SpeakerLayout) savedInstanceState.getSerializable("speakerLayout");
        clipboardLevel = (Integer) savedInstanceState.getSerializable("clipboardLevel");
    }

    private void restoreArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // Each field is set only when its key is present. Calling withSpeakerLayout with null
            // still stores the key, so the layout field becomes null.
            if (args.containsKey("levels")) {
                speakerLevels = args.getIntArray("levels");
            }
            if (args.containsKey("position")) {
                position = (SpeakerPosition) args.getSerializable("position");
            }
            if (args.containsKey("positions")) {
                validPositions = (SpeakerPosition[]) args.getSerializable("positions");
            }
            if (args.containsKey("speakerLayout")) {
                speakerLayout = (SpeakerLayout) args.getSerializable("speakerLayout");
            }
        }
    }

    public static SpeakerLevelDialogFragmentBuilder builder() {
        return new SpeakerLevelDialogFragmentBuilder();
    }

    /**
     * Values go into the args bundle from FragmentBuilder, and build gives that bundle to a new
     * SpeakerLevelDialogFragmentImpl, so the with-methods must be called before build.
     */
    public static class SpeakerLevelDialogFragmentBuilder extends FragmentBuilder<SpeakerLevelDialogFragmentBuilder, SpeakerLevelDialogFragment> {
        @Override
        public SpeakerLevelDialogFragment build() {
            SpeakerLevelDialogFragmentImpl fragment_ = new SpeakerLevelDialogFragmentImpl();
            fragment_.setArguments(args);
            return fragment_;
        }

        public SpeakerLevelDialogFragmentBuilder withLevels(int[] levels) {
            args.putIntArray("levels", levels);
            return this;
        }

        public SpeakerLevelDialogFragmentBuilder withPosition(SpeakerPosition position) {
            args.putSerializable("position", position);
            return this;
        }

        public SpeakerLevelDialogFragmentBuilder withPositions(SpeakerPosition[] positions) {
            args.putSerializable("positions", positions);
            return this;
        }

        public SpeakerLevelDialogFragmentBuilder withSpeakerLayout(SpeakerLayout speakerLayout) {
            args.putSerializable("speakerLayout", speakerLayout);
            return this;
        }
    }

}
