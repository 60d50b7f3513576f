/*
 * Both callbacks are looked up in onAttach and cleared in onDetach, so the view and click handlers
 * test them for null before each use. The toolbar title is set once, after the views are bound.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.content.Context;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Guide page of the route tab, pushed over the route page by its primary action: it tells how to
 * get to tuning, and its start button asks the parent fragment to open tuning.
 */
@EFragment(R.layout.fragment_route_guide)
public class RouteGuideFragment extends Fragment {

    /**
     * 親フラグメントが実装するリスナのインタフェース定義
     */
    public interface ChildInteractionListener {
        void onTuningRequested();
    }

    ChildInteractionListener childListener;
    LibraryBrowserListener transitionListener;

    @ViewById(R.id.toolbar)
    Toolbar toolbar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The toolbar is handed to the activity when it takes it; the guide works without.
        if (context instanceof LibraryBrowserListener) {
            transitionListener = (LibraryBrowserListener) context;
        }

        // Like the route page, the guide must be hosted inside a parent fragment that listens.
        Object parent = getParentFragment();
        if (parent instanceof ChildInteractionListener) {
            childListener = (ChildInteractionListener) parent;
        } else {
            // Fails at attach time, before any view exists, so a wrong host shows up at once
            // rather than on the first click.
            throw new RuntimeException(parent + " must implement ChildInteractionListener");
        }
    }

    /**
     * Dropping both references keeps a detached guide from reaching the old activity or parent; a
     * late click then does nothing.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        transitionListener = null;
        childListener = null;
    }

    @AfterViews
    void onViewsReady() {
        if (transitionListener != null) {
            transitionListener.configureToolbar(toolbar, getString(R.string.view_title_select_car_brand), true);
        }
    }

    /**
     * onTuningRequested is the only message the guide ever sends to its parent.
     */
    @Click(R.id.startText)
    void onStartClick() {
        if (childListener != null) {
            childListener.onTuningRequested();
        }
    }
}
