/*
 * Wires the route page's layout to the fields and handlers declared in AudioRouteFragment.
 * onCreate makes this fragment's own OnViewChangedNotifier current while it registers itself and
 * restores slaChecked. onViewCreated then fires that notifier, so onViewChanged can look up every
 * view through internalFindViewById, attach the click and seek-bar listeners and finally call
 * onViewsReady. contentView_ is the root that every lookup searches; it lives from onCreateView to
 * onDestroyView, where it and every bound view field are dropped. beans_ is a small class-keyed
 * store that BeanHolder requires.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.widget.SlaSeekBar;
import jp.selvedex.mle.soundtune.widget.SymbolButton;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass of AudioRouteFragment: inflates the route layout, binds its views, clicks and
 * the stand-alone volume bar, and keeps the SLA toggle state across re-creation. Create it through
 * builder().
 */
public final class RouteFragment extends AudioRouteFragment implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Per-instance notifier. Only listeners registered while it is the current static notifier,
     * which is the window inside onCreate, are told when this fragment's views are ready.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root of the inflated layout. It is null before onCreateView and after onDestroyView, and in
     * those windows internalFindViewById returns null for every id.
     */
    private View contentView_;
    /**
     * Class-keyed storage behind BeanHolder. getBean returns null for a class that was never put,
     * and putting the same class twice keeps only the later value.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    /**
     * Creates the fragment; whatever arguments the builder collected become the fragment's
     * arguments bundle in build().
     */
    public static RouteFragmentBuilder builder() {
        return new RouteFragmentBuilder();
    }

    /**
     * Searches only under contentView_, so views outside this fragment's layout are never found.
     * The cast to T is unchecked, so a type mismatch fails where the caller uses the result, not
     * here.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    /**
     * replaceNotifier makes this fragment's notifier the current one and returns the previous one,
     * so init_ registers on onViewChangedNotifier_. The previous notifier is put back after
     * super.onCreate, so code outside this fragment keeps its own.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so slaChecked already holds the saved value while the
        // superclass creates itself.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    /**
     * On a first creation the bundle is null and slaChecked keeps its declared value. On
     * re-creation the key written in onSaveInstanceState is read back, and getBoolean gives false
     * if the key is absent.
     */
    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        slaChecked = savedInstanceState.getBoolean("slaChecked");
    }

    /**
     * The key must match the one read in restoreSavedInstanceState_. Only slaChecked is carried
     * over; every view-derived field is rebuilt in onViewChanged instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("slaChecked", slaChecked);
    }

    /**
     * A view returned by the superclass wins. Otherwise fragment_route is inflated without
     * attaching it to container, because the fragment manager adds it later. Either way the result
     * is kept in contentView_ for the lookups.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_route, container, false);
        }
        return contentView_;
    }

    /**
     * The notifier fires after super.onViewCreated, so the superclass has finished its own setup
     * before onViewChanged binds fields and calls onViewsReady.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Every view field is cleared so that the fragment holds nothing of the destroyed hierarchy
     * while it has no view. The next onCreateView and onViewChanged bind them all again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        panelSwitcher = null;
        upperPanel = null;
        lowerPanel = null;
        standAloneLayer = null;
        standAloneAspButton = null;
        deactivatedBadLayer = null;
        busyLayer = null;
        busyText = null;
        routeTitle = null;
        bodyLayout = null;
        upperBodyView = null;
        lowerBodyView = null;
        menuButton = null;
        modeText = null;
        modePrevButton = null;
        modeNextButton = null;
        wrongRouteText = null;
        wrongRouteButton = null;
        routeImage = null;
        slaImage = null;
        slaGuideText = null;
        aspButton = null;
        carButton = null;
        speakerButton = null;
        speakerMuteSlash = null;
        slaToggle = null;
        toolbar = null;
        slaSeek = null;
        slaDownButton = null;
        slaUpButton = null;
        masterSeek = null;
        masterSeek2 = null;
        standAloneMasterSeek = null;
        masterMuteButton = null;
        masterDownButton = null;
        masterUpButton = null;
        slaPanel = null;
        masterPanel = null;
    }

    /**
     * Fields are assigned first and listeners second, so onViewsReady at the end sees every field
     * set. Any id absent from the layout simply leaves its field null.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        panelSwitcher = hasViews.internalFindViewById(R.id.switcher);
        upperPanel = hasViews.internalFindViewById(R.id.switcherItem0);
        lowerPanel = hasViews.internalFindViewById(R.id.switcherItem1);
        standAloneLayer = hasViews.internalFindViewById(R.id.standAloneLayer);
        standAloneAspButton = hasViews.internalFindViewById(R.id.standAloneAspButton);
        deactivatedBadLayer = hasViews.internalFindViewById(R.id.deactivatedBadLayer);
        busyLayer = hasViews.internalFindViewById(R.id.busyLayer);
        busyText = (TextView) hasViews.internalFindViewById(R.id.busyText);
        routeTitle = (TextView) hasViews.internalFindViewById(R.id.routeTitle);
        bodyLayout = (LinearLayout) hasViews.internalFindViewById(R.id.body);
        upperBodyView = hasViews.internalFindViewById(R.id.bodyUpper);
        lowerBodyView = hasViews.internalFindViewById(R.id.bodyLower);
        menuButton = (Button) hasViews.internalFindViewById(R.id.menuButton);
        modeText = (TextView) hasViews.internalFindViewById(R.id.modeText);
        modePrevButton = (Button) hasViews.internalFindViewById(R.id.modePrevButton);
        modeNextButton = (Button) hasViews.internalFindViewById(R.id.modeNextButton);
        wrongRouteText = (TextView) hasViews.internalFindViewById(R.id.wrongRouteText);
        wrongRouteButton = (Button) hasViews.internalFindViewById(R.id.wrongRouteButton);
        routeImage = (ImageView) hasViews.internalFindViewById(R.id.routeImage);
        slaImage = (ImageView) hasViews.internalFindViewById(R.id.slaImage);
        slaGuideText = (TextView) hasViews.internalFindViewById(R.id.slaGuideText);
        aspButton = (SymbolButton) hasViews.internalFindViewById(R.id.aspButton);
        carButton = hasViews.internalFindViewById(R.id.carButton);
        speakerButton = hasViews.internalFindViewById(R.id.speakerButton);
        speakerMuteSlash = (SymbolButton) hasViews.internalFindViewById(R.id.speakerMuteSlash);
        slaToggle = (ToggleButton) hasViews.internalFindViewById(R.id.slaToggle);
        toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbar);
        slaSeek = (SlaSeekBar) hasViews.internalFindViewById(R.id.slaSeek);
        slaDownButton = (Button) hasViews.internalFindViewById(R.id.slaDownButton);
        slaUpButton = (Button) hasViews.internalFindViewById(R.id.slaUpButton);
        masterSeek = (ProgressBar) hasViews.internalFindViewById(R.id.masterSeek);
        masterSeek2 = (ProgressBar) hasViews.internalFindViewById(R.id.masterSeek2);
        standAloneMasterSeek = (SeekBar) hasViews.internalFindViewById(R.id.standAloneMasterSeek);
        masterMuteButton = (CompoundButton) hasViews.internalFindViewById(R.id.masterMuteButton);
        masterDownButton = (Button) hasViews.internalFindViewById(R.id.masterDownButton);
        masterUpButton = (Button) hasViews.internalFindViewById(R.id.masterUpButton);
        slaPanel = hasViews.internalFindViewById(R.id.slaPanel);
        masterPanel = hasViews.internalFindViewById(R.id.masterPanel);

        // Both ids of each pair get the same handler, and an id that is not in the layout is
        // skipped, so a layout may carry either text or both.
        for (int id : new int[]{R.id.faqText, R.id.faqText2}) {
            View view = hasViews.internalFindViewById(id);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onFaqClick();
                    }
                });
            }
        }
        for (int id : new int[]{R.id.usbText, R.id.usbText2}) {
            View view = hasViews.internalFindViewById(id);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onRouteSelectClick();
                    }
                });
            }
        }
        for (int id : new int[]{R.id.resetText, R.id.resetText2}) {
            View view = hasViews.internalFindViewById(id);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onPrimaryActionClick();
                    }
                });
            }
        }
        if (masterMuteButton != null) {
            masterMuteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMasterMuteClick();
                }
            });
        }
        if (wrongRouteButton != null) {
            wrongRouteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMenuDialogClick();
                }
            });
        }
        // The clicked view is passed on, so onSlaLevelButtonClick tells the down and up buttons
        // apart itself. The cast to Button holds because only these two ids, both bound as Button
        // fields above, reach this listener.
        for (int id : new int[]{R.id.slaDownButton, R.id.slaUpButton}) {
            View view = hasViews.internalFindViewById(id);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSlaLevelButtonClick((Button) view);
                    }
                });
            }
        }
        for (int id : new int[]{R.id.masterDownButton, R.id.masterUpButton}) {
            View view = hasViews.internalFindViewById(id);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onMasterVolumeButtonClick((Button) view);
                    }
                });
            }
        }
        for (int id : new int[]{R.id.modePrevButton, R.id.modeNextButton}) {
            View view = hasViews.internalFindViewById(id);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onModeButtonClick((Button) view);
                    }
                });
            }
        }
        // Unlike the other click handlers, the menu handler receives the clicked view as its
        // argument.
        if (menuButton != null) {
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onModeMenuClick(view);
                }
            });
        }
        // Only progress changes are forwarded, together with the fromUser flag so the handler can
        // tell user drags from progress set in code. Touch start and stop are left empty.
        if (standAloneMasterSeek != null) {
            standAloneMasterSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    onStandAloneMasterSeekChanged(seekBar, progress, fromUser);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        // Called last, once every view and listener above is in place.
        onViewsReady();
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public <T> T getBean(Class<T> key) {
        return (T) beans_.get(key);
    }

    /**
     * build() is typed to AudioRouteFragment but always creates a RouteFragment, so callers get
     * the view binding above without naming this class.
     */
    public static class RouteFragmentBuilder extends FragmentBuilder<RouteFragmentBuilder, AudioRouteFragment> {

        @Override
        public AudioRouteFragment build() {
            RouteFragment fragment_ = new RouteFragment();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
