/*
 * Shows a boost-level picker made of a radio group and a rotating ring, keeps the two in step, and
 * passes the chosen level to the host activity through InteractionListener. The host is captured
 * in onAttach and cleared in onDetach, and each method that talks to it first copies the field
 * into a local and returns early when it is null. A radio click and a ring click both end in
 * onModeClicked, which turns the ring to the preset's angle and tells the host only when the level
 * actually changes. On resume and on confirm, a caution banner is shown or removed depending on
 * whether the current source allows the effect.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.analytics.AnalyticsReporter;
import jp.selvedex.mle.soundtune.compat.ConfigValidator;
import jp.selvedex.mle.soundtune.compat.ValidationResult;
import jp.selvedex.mle.soundtune.fragment.caution.EqStatusBanner;
import jp.selvedex.mle.soundtune.model.BoostPreset;
import jp.selvedex.mle.soundtune.model.SoundEffectType;
import jp.selvedex.mle.soundtune.model.equalizer.BeatBlasterLevel;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.widget.TodorokiRing;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_boost)
public class BoostFragment
        extends ViewReadyFragment
        implements ActionCallback
{
    //! For activity callback
    private InteractionListener listener4;

    public BoostFragment()
    {
        // Keeps this instance, and with it fields such as overlayId, across configuration changes
        // instead of creating a new one.
        setRetainInstance(true);
    }

    @AfterViews
    void setupViews()
    {
        // Restores the views from the host's stored mode: that preset checks its radio button and
        // sets the ring angle without animation. Because the ring listeners are attached here too,
        // the method can run again after the views are rebuilt.
        LibraryBrowserListener listener = this.listener4;
        if( listener == null )
        {
            return;
        }
        listener.configureToolbar(toolbar, null, false);
        BoostPreset preset = BoostPreset.fromMode(listener4.getBoostMode());
        boostRadios.check(preset.radioId);
        ring.setAngle(preset.angle, false);
        ring.setOnClickListener(ringClickListener);
        ring.setOnFluctuateListener(fluctuateListener);
    }

    @Override
    public void onConfirm()
    {
        // Animated, unlike the banner update in onResume.
        updateCaution(true);
    }

    //! For UI
    @ViewById(R.id.toolbar)
    Toolbar toolbar;
    @ViewById(R.id.ring)
    TodorokiRing ring;
    @ViewById(R.id.boostRadios)
    RadioGroup boostRadios;

    @Click(R.id.ring)
    void selectNextMode()
    {
        // Maps the checked radio id back to a preset; an id with no matching preset comes back as
        // null and is handled below.
        BoostPreset currentPreset = BoostPreset.fromViewId(boostRadios.getCheckedRadioButtonId());
        if( currentPreset == null )
        {
            // unknown selection -> fall back to the last preset
            currentPreset = BoostPreset.values()[BoostPreset.values().length - 1];
        }
        // The preset to move to is whatever next() returns for the current one; clicking the
        // ring selects it and then goes through the same path as a radio click.
        BoostPreset nextMode = currentPreset.next();
        boostRadios.check(nextMode.radioId);
        // check() alone does not run onModeClicked, so it is called directly to animate the ring
        // and notify the host the same way a radio tap does.
        onModeClicked(boostRadios.findViewById(nextMode.radioId));
    }

    @Override
    public void onAttach( Context context )
    {
        super.onAttach(context);
        // Attaching to a host without InteractionListener fails right away, so the other methods
        // only need to guard against the null left after detach.
        if( context instanceof InteractionListener )
        {
            listener4 = (InteractionListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement InteractionListener");
        }
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged(newConfig);
        // The ring stays inactive while the views are rebuilt and is switched back on at the end
        // of this method.
        ring.setActive(false);
        if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT )
        {
            try {
                // Detaching and reattaching this fragment makes it rebuild its view for the new
                // orientation; commitAllowingStateLoss lets this run even after state is saved,
                // and any failure is only printed.
                getParentFragmentManager()
                .beginTransaction()
                .detach(this)
                .attach(this)
                .commitAllowingStateLoss();
            } catch( Exception e )
            {
                e.printStackTrace();
            }
        }

        ViewGroup vg = (ViewGroup) getView();
        // Fields are rebound from the current root view, and the radio listeners are reattached by
        // hand; setupViews then restores the checked radio, the ring angle and the ring listeners.
        toolbar = vg.findViewById(R.id.toolbar);
        boostRadios = vg.findViewById(R.id.boostRadios);
        for( int i = 0; i < boostRadios.getChildCount(); i++ )
        {
            boostRadios.getChildAt(i).setOnClickListener(radioClickListener);
        }
        ring = vg.findViewById(R.id.ring);
        ring.setActive(true);

        setupViews();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener4 = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The ring is active only between onResume and onPause.
        ring.setActive(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ring.setActive(true);
        // No animation when the screen first appears.
        updateCaution(false);
        AnalyticsReporter.getInstance().reportScreen(AnalyticsReporter.ScreenName.boost_root);
    }

    @Click({ R.id.boostOffRadioButton, R.id.boostLowRadioButton, R.id.boostHighRadioButton })
    void onModeClicked( View view )
    {
        // find target mode
        BoostPreset preset = BoostPreset.fromViewId(view.getId());
        // Views that do not map to a preset are ignored.
        if( preset == null )
        {
            return;
        }

        // update view
        ring.setAngle(preset.angle, true);

        // notify change
        InteractionListener listener = this.listener4;
        if( listener == null )
        {
            return;
        }
        BeatBlasterLevel newMode = preset.level;
        // Setting only on a change keeps the host from being notified again for the same level,
        // for example when the already checked radio is tapped.
        if( listener.getBoostMode() != newMode )
        {
            listener.setBoostMode(newMode);
        }
    }

    private View.OnClickListener radioClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            onModeClicked(v);
        }
    };

    private View.OnClickListener ringClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            selectNextMode();
        }
    };

    private TodorokiRing.FluctuationSource
            fluctuateListener =
            new TodorokiRing.FluctuationSource()
            {
                @Override
                public float getFluctuation()
                {
                    // Each call returns a new random value in [0, 1), which gives the ring an
                    // irregular movement.
                    return (float) Math.random();
                }
            };

    private void updateCaution( boolean animation )
    {
        LibraryBrowserHost listener = this.listener4;
        if( listener == null )
        {
            return;
        }
        // The host's source state goes to ConfigValidator, and the banner is shown for any result
        // other than OK; it is placed in this fragment's root view under overlayId.
        SourceType src = listener.getLibraryState();
        ValidationResult result = ConfigValidator.checkEffectAllowed(
                SoundEffectType.SUPER_TODOROKI_SOUND, src);
        EqStatusBanner.update(getContext(), result != ValidationResult.OK, animation,
                (ViewGroup) getView(), src, overlayId);
    }
    /**
     * Generated once per instance, so every update call looks for the banner under the same id.
     */
    private final int overlayId = View.generateViewId();

    /**
     * Contract the host activity must implement; getBoostMode is read during setup and before each
     * change.
     */
    public interface InteractionListener
        extends LibraryBrowserHost
    {
        void setBoostMode( BeatBlasterLevel mode );
        BeatBlasterLevel getBoostMode();
    }
}
