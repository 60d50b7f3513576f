/*
 * Subclass of GearControlFragment that supplies the view lookup and click wiring its annotated
 * members rely on. onCreate installs this fragment's own notifier while registering itself as a
 * listener. onCreateView keeps the root view. onViewCreated fires the notifier, which calls back
 * onViewChanged to look up gearView, attach a listener to each of the six buttons and then run
 * setupViews. onDestroyView drops the root and gearView, and the next view creation binds them
 * again.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.widget.ScGearView;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GearControlFragmentBinder extends GearControlFragment implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Per-instance notifier: onCreate registers the listener on it, and onViewCreated triggers it.
     */
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();
    /**
     * Class-keyed storage behind BeanHolder; it changes only through putBean.
     */
    private final Map<Class<?>,Object> beanMap = new HashMap();
    /**
     * Set in onCreateView and cleared in onDestroyView; internalFindViewById searches beneath it.
     */
    private View rootView;

    /**
     * Registers with whichever notifier is current at that moment, so it must run while
     * this.notifier is installed, as onCreate arranges. The bundle is not read.
     */
    private void registerListener(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public <T> T getBean(Class<T> annotation) {
        // Unchecked cast; returns null when nothing was put for that class.
        return (T) this.beanMap.get(annotation);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before the view exists or after it is destroyed, every lookup returns null instead of
        // throwing.
        return this.rootView == null?null:this.rootView.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order is swap, register, super, restore. Registration lands on this fragment's
        // notifier, and the previously installed notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.notifier);
        this.registerListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the superclass supplies no view, the fragment's layout is inflated with
        // attachToRoot false, which leaves attaching to the fragment manager.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.playground_ui05, container, false);
        }

        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        // gearView is bound again by onViewChanged the next time the view is created.
        this.gearView = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Every lookup goes through internalFindViewById and so searches only under rootView.
        this.gearView = (ScGearView)hasViews.internalFindViewById(R.id.scGearView);
        View button1 = hasViews.internalFindViewById(R.id.start);
        View button2 = hasViews.internalFindViewById(R.id.stop);
        View button3 = hasViews.internalFindViewById(R.id.lock_on);
        View button4 = hasViews.internalFindViewById(R.id.shift);
        View button5 = hasViews.internalFindViewById(R.id.error);
        View button6 = hasViews.internalFindViewById(R.id.cancel);

        // A button missing from the layout is skipped. Each listener forwards to the matching
        // handler in GearControlFragment.
        if (button1 != null) {
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GearControlFragmentBinder.this.onStartClicked();
                }
            });
        }

        if (button2 != null) {
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GearControlFragmentBinder.this.onStopClicked();
                }
            });
        }

        if (button3 != null) {
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GearControlFragmentBinder.this.onLockOnClicked();
                }
            });
        }

        if (button4 != null) {
            button4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GearControlFragmentBinder.this.onShiftClicked();
                }
            });
        }

        if (button5 != null) {
            button5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GearControlFragmentBinder.this.onErrorClicked();
                }
            });
        }

        if (button6 != null) {
            button6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GearControlFragmentBinder.this.onCancelClicked();
                }
            });
        }

        // setupViews runs last, so it sees gearView bound and all listeners in place.
        this.setupViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notifier fires after super, once the tree from onCreateView exists. This reaches
        // onViewChanged through the registration made in onCreate.
        this.notifier.notifyViewChanged(this);
    }

    @Override
    public <T> void putBean(Class<T> annotation, T bean) {
        // A second put for the same class replaces the earlier bean.
        this.beanMap.put(annotation, bean);
    }
}
