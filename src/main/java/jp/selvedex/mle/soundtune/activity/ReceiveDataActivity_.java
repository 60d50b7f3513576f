/*
 * Subclass of ImportDataActivity that restores and saves its import state and binds its toolbar.
 * onCreate registers this activity with its own notifier and restores the step, URI, content
 * string and DeviceInfoModel from the saved bundle, both before the parent onCreate, and then sets
 * the layout. setContentView notifies the listener, so onViewChanged finds the toolbar and
 * registers the state receiver. The bundle keys used in restoreState must match those written in
 * onSaveInstanceState.
 */
package jp.selvedex.mle.soundtune.activity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.equalizer.DeviceInfoModel;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("Registered")
public final class ReceiveDataActivity_ extends ImportDataActivity implements BeanHolder, HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();
	private final Map<Class<?>, Object> beanMap_ = new HashMap<>();

	private void initialize(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		restoreState(savedInstanceState);
	}

	private void restoreState(Bundle supportInstance) {
		// A null bundle means a fresh start, so the fields keep the values set by the parent
		// class.
		if (supportInstance == null) {
			return;
		}
		this.step = ((ImportStep) supportInstance.getSerializable("page"));
		this.importUri = ((Uri) supportInstance.getParcelable("uri"));
		// The string under key "fileName" is restored into dataContent, matching how
		// onSaveInstanceState writes it.
		this.dataContent = supportInstance.getString("fileName");
		this.tuningData = ((DeviceInfoModel) supportInstance.getParcelable("preferences"));
	}

	@Override
	public <T> T getBean(Class<T> clazz) {
		return (T) beanMap_.get(clazz);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return (T) findViewById(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.viewChangedNotifier_);
		// Restoring before super.onCreate means the parent's onCreate already sees the saved step,
		// URI and data.
		this.initialize(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		setContentView(R.layout.activity_receive_data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar's up arrow is handled here and consumed; other items go to the
				// parent.
				this.onHomeSelected(item);
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle supportInstance) {
		super.onSaveInstanceState(supportInstance);
		supportInstance.putSerializable("page", this.step);
		supportInstance.putParcelable("uri", this.importUri);
		supportInstance.putString("fileName", this.dataContent);
		supportInstance.putParcelable("preferences", this.tuningData);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		this.toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));

		// Runs on every setContentView call, because each overload fires the notifier.
		this.registerStateReceiver();
	}

	@Override
	public <T> void putBean(Class<T> clazz, T bean) {
		beanMap_.put(clazz, bean);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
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
