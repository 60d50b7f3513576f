/*
 * Subclass of TimeAlignmentFragment that binds its views, wires the dialog button, and saves and
 * restores its four state fields in a Bundle. Restoring happens in onCreate before super.onCreate,
 * so the saved values are in the fields before any view exists. onViewCreated then fires the
 * notifier, and onViewChanged looks up all nine views and runs setupViews on the restored state.
 * onDestroyView nulls every view field along with the root.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.BandSettings.SpeakerPosition;
import jp.selvedex.mle.soundtune.widget.SpSwitcherView;
import jp.selvedex.mle.soundtune.widget.TaGaugeView;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TimeAlignmentFragmentBinder extends TimeAlignmentFragment implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Per-instance notifier: listeners are registered on it in onCreate, and it fires in
     * onViewCreated.
     */
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();
    private final Map<Class<?>,Object> beanMap = new HashMap();
    /**
     * Non-null only between onCreateView and onDestroyView; internalFindViewById searches under
     * it.
     */
    private View rootView;

    /**
     * Must run while this.notifier is installed. Restoring in the same step fills the fields early
     * in onCreate.
     */
    private void registerAndRestore(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreState(savedInstanceState);
    }

    private void restoreState(Bundle state) {
        // On a first creation there is no bundle, and the field initialisers stay in effect.
        if (state == null) {
            return;
        }

        // These keys must match the ones onSaveInstanceState writes.
        this.distances = state.getIntArray("distances");
        // The enum was stored as a Serializable and is cast back here.
        this.position = (SpeakerPosition)state.getSerializable("position");
        this.phasePositive = state.getBoolean("phasePositive");
        this.phaseEnabled = state.getBoolean("phaseEnabled");
    }

    @Override
    public <T> T getBean(Class<T> annotation) {
        // Unchecked cast; returns null when no bean was put for the class.
        return (T) this.beanMap.get(annotation);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return this.rootView == null?null:this.rootView.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this notifier for registration, then restores the previous one after
        // super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.notifier);
        this.registerAndRestore(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            // TimeAlignmentFragment.onCreateView returns null, so the layout is inflated here with
            // attachToRoot false.
            this.rootView = inflater.inflate(R.layout.playground_ui04, container, false);
        }

        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every view reference so the old view tree is not held; onViewChanged assigns them
        // again.
        this.rootView = null;
        this.nameView = null;
        this.distanceView = null;
        this.gaugeView = null;
        this.switcherView = null;
        this.topLeftDistanceView = null;
        this.topRightDistanceView = null;
        this.midLeftDistanceView = null;
        this.midRightDistanceView = null;
        this.bottomDistanceView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Changing a key here without changing the matching one in restoreState would lose that
        // value on recreation.
        outState.putIntArray("distances", this.distances);
        outState.putSerializable("position", this.position);
        outState.putBoolean("phasePositive", this.phasePositive);
        outState.putBoolean("phaseEnabled", this.phaseEnabled);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.nameView = (TextView)hasViews.internalFindViewById(R.id.nameText);
        this.distanceView = (TextView)hasViews.internalFindViewById(R.id.distanceText);
        this.gaugeView = (TaGaugeView)hasViews.internalFindViewById(R.id.gaugeView);
        this.switcherView = (SpSwitcherView)hasViews.internalFindViewById(R.id.switcherView);
        this.topLeftDistanceView = (TextView)hasViews.internalFindViewById(R.id.distTopLeftText);
        this.topRightDistanceView = (TextView)hasViews.internalFindViewById(R.id.distTopRightText);
        this.midLeftDistanceView = (TextView)hasViews.internalFindViewById(R.id.distMidLeftText);
        this.midRightDistanceView = (TextView)hasViews.internalFindViewById(R.id.distMidRightText);
        this.bottomDistanceView = (TextView)hasViews.internalFindViewById(R.id.distBottomText);
        // Only the dialog button gets a click listener, and it is skipped if the layout lacks it.
        View view = hasViews.internalFindViewById(R.id.dialogButton);
        if(view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TimeAlignmentFragmentBinder.this.showDistanceDialog();
                }
            });
        }

        // setupViews reads the view fields directly, so it runs only after all of them are
        // assigned.
        this.setupViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Firing after super means the tree from onCreateView is present when onViewChanged looks
        // views up.
        this.notifier.notifyViewChanged(this);
    }

    @Override
    public <T> void putBean(Class<T> annotation, T bean) {
        // Putting a second bean for the same class replaces the first one.
        this.beanMap.put(annotation, bean);
    }
}
