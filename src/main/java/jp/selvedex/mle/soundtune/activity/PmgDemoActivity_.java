/*
 * Subclass of PmgDemoActivity that performs the view binding and click wiring declared by its
 * annotations. onCreate swaps in this activity's own notifier so the listener registers there,
 * then restores the previous notifier and sets the layout. Each setContentView overload tells the
 * notifier, which calls onViewChanged; that binds every view field, attaches the click listeners
 * and then calls init, so init always runs after the views exist.
 */
package jp.selvedex.mle.soundtune.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("Registered")
public final class PmgDemoActivity_ extends PmgDemoActivity implements BeanHolder, HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();
	private final Map<Class<?>, Object> beanMap_ = new HashMap<>();

	private void registerViewListener(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	@Override
	public <T> T getBean(Class<T> clazz) {
		// Returns null for any class never passed to putBean.
		return (T) beanMap_.get(clazz);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return (T) findViewById(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The swap makes the registration in registerViewListener land in viewChangedNotifier_
		// rather than a notifier shared with other components.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.viewChangedNotifier_);
		this.registerViewListener(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// This call triggers onViewChanged through the overridden setContentView.
		setContentView(R.layout.activity_pmg_demo);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		/** AlbumArt */
		this.albumArt = hasViews.internalFindViewById(R.id.imageView2);
		this.titleText = hasViews.internalFindViewById(R.id.titleText);
		this.subtitleText = hasViews.internalFindViewById(R.id.titleText2);
		this.prevButton = hasViews.internalFindViewById(R.id.prevButton);
		this.playButton = hasViews.internalFindViewById(R.id.playButton);
		this.nextButton = hasViews.internalFindViewById(R.id.nextButton);
		this.progressBar = hasViews.internalFindViewById(R.id.progressBar);
		this.seekBar = hasViews.internalFindViewById(R.id.seekBar);
		this.statusText = hasViews.internalFindViewById(R.id.statusText);
		// Lookups return null when an ID is missing from the layout, and the null checks then skip
		// attaching that listener.
		View view_playButton = this.playButton;
		if (view_playButton != null) {
			view_playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PmgDemoActivity_.this.playButtonClicked(view);
				}
			});
		}
		View view_prevButton = this.prevButton;
		if (view_prevButton != null) {
			view_prevButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The prev and next buttons share one handler, which tells them apart by
					// comparing against prevButton.
					PmgDemoActivity_.this.onSkipButtonClicked((Button)view);
				}
			});
		}
		View view_nextButton = this.nextButton;
		if (view_nextButton != null) {
			view_nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PmgDemoActivity_.this.onSkipButtonClicked((Button)view);
				}
			});
		}

		// Called after binding because init reads seekBar and progressBar; any later
		// setContentView call would bind the views and run init again.
		this.init();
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
