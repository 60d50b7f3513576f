/*
 * Binds RouteGuideFragment's toolbar field and start button once its layout exists. onCreate makes
 * this fragment's notifier current while it registers, onCreateView inflates fragment_route_guide
 * unless the superclass supplies a view, and onViewCreated fires the notifier so onViewChanged
 * binds the toolbar, hooks the click and calls onViewsReady. onDestroyView drops the root and the
 * toolbar.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass of RouteGuideFragment: inflates the guide layout and binds its toolbar and
 * start button. Create it through builder().
 */
public final class TuningRouteGuideFragment extends RouteGuideFragment implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Receives this fragment's registration in onCreate and is fired once for each created view in
     * onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    public static TuningRouteGuideFragmentBuilder builder() {
        return new TuningRouteGuideFragmentBuilder();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous static notifier is restored after super.onCreate, so only this fragment's
        // own registration lands on onViewChangedNotifier_.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        // There is no saved state to restore: the guide keeps nothing across re-creation.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_route_guide, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * With contentView_ null, later lookups return null until a new view is created.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        toolbar = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbar);
        // The start text is not stored in a field; it only gets a listener that calls
        // onStartClick, and a layout without it leaves the click unbound.
        View startText = hasViews.internalFindViewById(R.id.startText);
        if (startText != null) {
            startText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onStartClick();
                }
            });
        }
        // Runs after the toolbar field is set, so onViewsReady can hand the toolbar to the
        // activity.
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

    public static class TuningRouteGuideFragmentBuilder extends FragmentBuilder<TuningRouteGuideFragmentBuilder, RouteGuideFragment> {

        @Override
        public RouteGuideFragment build() {
            TuningRouteGuideFragment fragment_ = new TuningRouteGuideFragment();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
