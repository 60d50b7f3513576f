/*
 * Subclasses ProcessorFragment to run its view-ready hook. onCreate registers this instance on its
 * own notifier, onViewCreated fires it, and onViewChanged then calls showDefaultPage, so the first
 * route page is pushed only once the view exists. The builder returns this subclass carrying the
 * builder's arguments.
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

public final class ProcessorFragmentImpl extends ProcessorFragment implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Installed as the current notifier only during onCreate, then fired from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Root view; internalFindViewById returns null while it is null, before onCreateView and after
     * onDestroyView.
     */
    private View contentView_;
    /**
     * Object store keyed by class; putting a class again overwrites its value, and absent classes
     * read as null.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    public static ProcessorFragmentBuilder builder() {
        return new ProcessorFragmentBuilder();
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
        // Restores the previous notifier afterwards so later registrations elsewhere do not attach
        // to this instance.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Inflates fragment_processor, unattached, only when the superclass supplied no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_processor, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    private void init(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The child page transaction needs the R.id.content container, so the default page is
        // shown from here, after the view exists.
        showDefaultPage();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T> void putBean(Class<T> cls, T t) {
        beans_.put(cls, t);
    }

    @Override
    public <T> T getBean(Class<T> cls) {
        return (T) beans_.get(cls);
    }

    public static class ProcessorFragmentBuilder extends FragmentBuilder<ProcessorFragmentBuilder, ProcessorFragment> {

        @Override
        public ProcessorFragment build() {
            ProcessorFragmentImpl fragment_ = new ProcessorFragmentImpl();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
