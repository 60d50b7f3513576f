/*
 * Binds BoostFragment's views and click handlers once its layout exists, and builds instances
 * through a nested builder. During onCreate it registers itself with its own
 * OnViewChangedNotifier. onViewCreated then fires that notifier, so onViewChanged finds the
 * toolbar, ring and radio group in rootView, wires the three radio buttons to onModeClicked and
 * the ring to selectNextMode, and runs setupViews last. onDestroyView drops rootView and the view
 * fields, after which internalFindViewById returns null. Beans are held in a map keyed by their
 * class.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * BoostFragment のビュー注入とクリック登録を行うサブクラス。
 */
public final class BoostFragmentViews
    extends BoostFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Root returned from onCreateView and searched by internalFindViewById; null before the view
     * is created and after it is destroyed.
     */
    private View rootView;

    /**
     * Notifier owned by this instance; onCreate registers this fragment on it.
     */
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    private void registerViewListener( final Bundle savedInstanceState )
    {
        // The static registration goes to whichever notifier is current, which is why onCreate
        // swaps in this instance's notifier around the call.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public static BoostFragmentBuilder builder()
    {
        return new BoostFragmentBuilder();
    }

    @Override
    public <T> T getBean( final Class<T> beanClass )
    {
        // Unchecked cast of whatever putBean stored for this class, or null if nothing was stored.
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T extends View> T internalFindViewById( final int id )
    {
        return (rootView == null)? null:(T) rootView.findViewById(id);
    }

    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        // Installs this instance's notifier so the registration lands on it, and restores the
        // previous one after super.onCreate so later registrations go where they did before.
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        registerViewListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
    {
        // If the superclass inflated nothing, the layout is inflated here with attachToRoot false,
        // because the fragment manager adds the returned view itself.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_boost, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clearing the view references lets the old view tree be released while the retained
        // instance lives on.
        rootView = null;
        toolbar = null;
        ring = null;
        boostRadios = null;
    }

    @Override
    public void onViewChanged( final HasViews hasViews )
    {
        // Each lookup may return null when the id is absent, so listeners are set only on views
        // that were found.
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        ring = hasViews.internalFindViewById(R.id.ring);
        boostRadios = hasViews.internalFindViewById(R.id.boostRadios);
        final View view_boostOffRadioButton = hasViews.internalFindViewById(R.id.boostOffRadioButton);
        final View view_boostLowRadioButton = hasViews.internalFindViewById(R.id.boostLowRadioButton);
        final View view_boostHighRadioButton = hasViews.internalFindViewById(R.id.boostHighRadioButton);
        if (view_boostOffRadioButton!= null) {
            view_boostOffRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( final View view ) {
                    BoostFragmentViews.this.onModeClicked(view);
                }
            });
        }
        if (view_boostLowRadioButton!= null) {
            view_boostLowRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( final View view ) {
                    BoostFragmentViews.this.onModeClicked(view);
                }
            });
        }
        if (view_boostHighRadioButton!= null) {
            view_boostHighRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( final View view ) {
                    BoostFragmentViews.this.onModeClicked(view);
                }
            });
        }
        if (ring!= null) {
            ring.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( final View view ) {
                    BoostFragmentViews.this.selectNextMode();
                }
            });
        }
        // Runs after all fields are bound, since setupViews reads the toolbar, radio group and
        // ring.
        setupViews();
    }

    @Override
    public void onViewCreated( final View view, final Bundle savedInstanceState )
    {
        super.onViewCreated(view, savedInstanceState);
        // Fires after super so the view already exists; this triggers onViewChanged above.
        notifier.notifyViewChanged(this);
    }

    @Override
    public <T> void putBean( final Class<T> beanClass, final T bean )
    {
        beans_.put(beanClass, bean);
    }

    public static class BoostFragmentBuilder
        extends FragmentBuilder<BoostFragmentBuilder, BoostFragment>
    {


        @Override
        public BoostFragment build()
        {
            // The builder returns this subclass so the view binding above takes effect, with the
            // arguments collected by the builder.
            BoostFragmentViews fragment_ = new BoostFragmentViews();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
