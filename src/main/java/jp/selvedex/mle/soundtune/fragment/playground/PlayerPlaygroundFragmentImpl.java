/*
 * Binds the views of the playground_ui01 layout onto a PlaygroundPanelFragment through the
 * AndroidAnnotations view notifier. onCreate makes this object's own notifier current and
 * registers the fragment with it. onCreateView inflates the layout when the parent class returns
 * no view. onViewCreated then fires the notifier, so onViewChanged looks up the views, attaches
 * click handlers and calls setupPanel. onDestroyView drops every view reference again.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PlayerPlaygroundFragmentImpl extends PlaygroundPanelFragment
		implements BeanHolder, HasViews, OnViewChangedListener {

	/**
	 * Per-instance notifier. It holds only this fragment as a listener, so notifyViewChanged
	 * reaches only onViewChanged here.
	 */
	private final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();
	/**
	 * Bean store behind getBean and putBean, keyed by class. A second put for the same class
	 * replaces the first.
	 */
	private final Map<Class<?>, Object> beans = new HashMap<>();
	/**
	 * Root view of the fragment. It is null before onCreateView and after onDestroyView.
	 */
	private View contentView_;

	/**
	 * The static register call adds the listener to whichever notifier is current, so it must run
	 * while viewNotifier is swapped in by onCreate.
	 */
	private void registerViewListener(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

	@Override
	@SuppressWarnings(value = {"unchecked"})
	public <T> T getBean(Class<T> beanClass) {
		return (T) beans.get(beanClass);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Returns null when no view exists, so a lookup before onCreateView or after onDestroyView
		// yields null instead of throwing.
		return contentView_ == null? null: (T) contentView_.findViewById(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// replaceNotifier returns the notifier that was current. It is put back after
		// super.onCreate, so the swap lasts only for this call.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);
		registerViewListener(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView_ == null) {
			// Fallback inflation with attachToRoot false, because the fragment manager adds the
			// returned view to the container itself.
			contentView_ = inflater.inflate(R.layout.playground_ui01, container, false);
		}

		return contentView_;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing these lets the destroyed view hierarchy be released while the fragment instance
		// lives on.
		contentView_ = null;
		nameText = null;
		playerToggle = null;
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Any id missing from the layout gives null, so each listener below is attached only when
		// its view was found.
		nameText = hasViews.internalFindViewById(R.id.nameText);
		playerToggle = hasViews.internalFindViewById(R.id.playerToggle);
		View drivingButton = hasViews.internalFindViewById(R.id.drivingButton);
		View overlayButton = hasViews.internalFindViewById(R.id.overlayButton);

		if(playerToggle != null) {
			playerToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PlayerPlaygroundFragmentImpl.this.onPlayerToggleClicked(view);
				}
			});
		}

		if(drivingButton != null) {
			drivingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PlayerPlaygroundFragmentImpl.this.onPlaceholderClicked();
				}
			});
		}

		if(overlayButton != null) {
			overlayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PlayerPlaygroundFragmentImpl.this.onOpenOverlayClicked();
				}
			});
		}

		// Runs last, after nameText and playerToggle have been assigned.
		setupPanel();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Fired here, after the view exists, so internalFindViewById can resolve ids in
		// contentView_.
		viewNotifier.notifyViewChanged(this);
	}

	@Override
	@SuppressWarnings(value = {"unchecked"})
	public <T> void putBean(Class<T> beanClass, T bean) {
		beans.put(beanClass, bean);
	}

}
