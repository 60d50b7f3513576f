/*
 * Makes OfferFragment usable by wiring the AndroidAnnotations notifier, view binding and state
 * saving around it. In onCreate the fragment registers itself with its own notifier and restores
 * dirty before the parent's onCreate runs. onCreateView keeps the root view for
 * internalFindViewById. onViewCreated fires onViewChanged, which binds the three widgets, hooks up
 * the optional close button and then calls initViews. The dirty flag is saved under "isDirty" and
 * read back by restoreState.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OfferFragmentWrapper
        extends OfferFragment
        implements BeanHolder, HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private android.view.View contentView_;
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    public static OfferFragmentWrapper.Builder builder() {
        return new OfferFragmentWrapper.Builder();
    }

    @Override
    public <T>T getBean( Class<T> name ){
        return (T) beans_.get(name);
    }

    @Override
    public <T>void putBean( Class<T> name, T bean ){
        beans_.put(name, bean);
    }

    @Override
    public <T extends android.view.View> T internalFindViewById(int id) {
        android.view.View view = contentView_;
        return (T) (view==null?null:view.findViewById(id));
    }

    /**
     * The Builder class helps to instantiate a fragment without using reflection.
     */
    public static class Builder extends FragmentBuilder<OfferFragmentWrapper.Builder, OfferFragment> {

        @Override
        public OfferFragment build() {
            // This Builder has no with methods, so args stays empty unless something else fills
            // it.
            OfferFragmentWrapper fragment_ = new OfferFragmentWrapper();
            fragment_.setArguments(args);
            return fragment_;
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is swapped back in afterwards, so only this fragment's notifier
        // receives the registration made in init_.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // dirty is restored before super.onCreate, so later code sees the restored value.
        restoreState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // The fallback inflation uses the same layout that OfferFragment declares in its
            // annotation.
            contentView_ = inflater.inflate(R.layout.fragment_addon_store_offer, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Clearing the fields after super.onDestroyView lets the parent's teardown still use the
        // views.
        offerText = null;
        recyclerView = null;
        shareButton = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in restoreState.
        outState.putBoolean("isDirty", dirty);
    }

    private void restoreState(Bundle savedInstanceState) {
        // On first creation there is no saved state, so dirty keeps its default of false.
        if (savedInstanceState == null) {
            return;
        }

        dirty = savedInstanceState.getBoolean("isDirty");
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        offerText = ((TextView) hasViews.internalFindViewById(R.id.offerText));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        shareButton = ((Button) hasViews.internalFindViewById(R.id.shareButton));

        // Without a closeButton in the layout, onCloseClicked has nothing to trigger it.
        View view_close = hasViews.internalFindViewById(R.id.closeButton);
        if (view_close != null) {
            view_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OfferFragmentWrapper.this.onCloseClicked();
                }
            });
        }
        // initViews uses shareButton, offerText and recyclerView, so it must run after they are
        // bound.
        initViews();

    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {
        super.onViewCreated( view, savedInstanceState);
        // This runs after super.onViewCreated, by which point contentView_ is set for the lookups
        // in onViewChanged.
        onViewChangedNotifier_.notifyViewChanged(this);
    }


}
