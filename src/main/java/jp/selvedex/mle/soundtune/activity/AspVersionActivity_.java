/*
 * Wires AspVersionActivity to its layout through a private notifier. onCreate sets the layout,
 * each setContentView overload tells the notifier, and the notifier calls onViewChanged, which
 * looks up the labels, hooks the button and shows the versions. Beans are kept in a per-instance
 * map.
 */
package jp.selvedex.mle.soundtune.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of AspVersionActivity that sets its layout, binds the two version labels and the close
 * button, then shows the versions.
 */
@SuppressLint("Registered")
public final class AspVersionActivity_ extends AspVersionActivity implements BeanHolder, HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();
	private final Map<Class<?>, Object> beanMap_ = new HashMap<>();

	@Override
	public <T> T getBean(Class<T> clazz) {
		return (T) beanMap_.get(clazz);
	}

	@Override
	public <T> void putBean(Class<T> clazz, T bean) {
		beanMap_.put(clazz, bean);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return (T) findViewById(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The notifier is current only while super.onCreate runs; registering here makes this
		// activity the listener of viewChangedNotifier_.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.viewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// Set after the earlier notifier is back, but the overrides below notify
		// viewChangedNotifier_ directly, so onViewChanged still runs.
		setContentView(R.layout.activity_dummy_main);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// A layout without one of these ids gives null here, and showVersions then finds that
		// field null.
		this.aspVersionView = hasViews.internalFindViewById(R.id.textview1);
		this.pmgVersionView = hasViews.internalFindViewById(R.id.textview2);
		View button = hasViews.internalFindViewById(R.id.button);
		// Without a button in the layout no listener is attached and nothing else is affected.
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AspVersionActivity_.this.buttonClicked(view);
				}
			});
		}
		// Runs after every setContentView call, so the versions are shown again each time the
		// layout is replaced.
		this.showVersions();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Notified after the parent call, so the views exist by the time onViewChanged looks them
		// up.
		this.viewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		this.viewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		this.viewChangedNotifier_.notifyViewChanged(this);
	}
}
