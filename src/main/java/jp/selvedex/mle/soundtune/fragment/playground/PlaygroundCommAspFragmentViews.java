/*
 * Subclass of PlaygroundCommAspFragment that inflates playground_commasp, binds six views into the
 * base class's fields, attaches click handlers to three buttons and then calls setupViews. It
 * follows the same order as the other view subclasses. onCreate swaps in this fragment's notifier
 * while registering, onCreateView records the root, and onViewCreated fires the notifier so
 * onViewChanged runs with the views present. onDestroyView clears the root and every bound field.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PlaygroundCommAspFragmentViews extends PlaygroundCommAspFragment implements BeanHolder, HasViews, OnViewChangedListener {
   /**
    * Root of the inflated layout; internalFindViewById returns null while it is unset.
    */
   private View rootView;
   private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();
   private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    private void registerViewChangedListener(Bundle bundle) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public  <T> T getBean(Class<T> beanclass) {
        return (T) beans_.get(beanclass);
    }

    public  <T extends View> T internalFindViewById(int id) {
        if (rootView == null) {
            return null;
        }
        return (T) rootView.findViewById(id);
    }

    public  void onCreate(Bundle savedInstanceState) {
        // The swap must come before registration, which adds to whichever notifier is current.
        // Restoring afterwards leaves the shared static notifier as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        registerViewChangedListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public  View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates playground_commasp only when the base onCreateView returns null; a non-null
        // base view is used as is.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            view = inflater.inflate(R.layout.playground_commasp, container, false);
        }
        rootView = view;
        return rootView;
    }

    public  void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Every field bound in onViewChanged is cleared here, so any change to the bindings must
        // be made in both places.
        loggerTextView = null;
        connectionStatusView = null;
        clearButton = null;
        saveButton = null;
        commandButton = null;
        containerFrameLayout = null;
    }

    public void onViewChanged(HasViews hasviews) {
        loggerTextView = (TextView) hasviews.internalFindViewById(R.id.loggerTextView);
        // The field names and view ids differ: connectionStatusView is bound from the id
        // connection, and the three buttons from clear, save and command_button.
        connectionStatusView = (TextView) hasviews.internalFindViewById(R.id.connection);
        clearButton = (Button) hasviews.internalFindViewById(R.id.clear);
        saveButton = (Button) hasviews.internalFindViewById(R.id.save);
        commandButton = (Button) hasviews.internalFindViewById(R.id.command_button);
        containerFrameLayout = (FrameLayout) hasviews.internalFindViewById(R.id.containerFrameLayout);
        // Each handler is attached only if its button is found; a missing id leaves that field
        // null and the button without a listener.
        if (commandButton != null) {
            commandButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The cast to Button holds because this listener is set only on commandButton.
                    onCommandToggleClick((Button)view);
                }

            });
        }
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onClearClick(view);
                }

            });
        }
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onSaveClick(view);
                }

            });
        }
        // setupViews runs last, after all six fields are bound and the handlers are attached.
        setupViews();
    }

    public  void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires only after the view exists, so the lookups in onViewChanged can find their
        // children.
        viewChangedNotifier_.notifyViewChanged(this);
    }

    public  <T> void putBean(Class<T> beanclass, T t) {
        beans_.put(beanclass, t);
    }
}
