package jp.selvedex.mle.soundtune.fragment.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TodorokiFragmentImpl extends TodorokiFragment
		implements BeanHolder, HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();
	private final Map<Class<?>, Object> beans = new HashMap<>();
	private View contentView_;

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
		// Returns null before onCreateView or after onDestroyView.
		return contentView_ == null? null: (T) contentView_.findViewById(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The static register call targets the current notifier, so viewNotifier must be swapped
		// in first and swapped back after super.onCreate.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);
		registerViewListener(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView_ == null) {
			// attachToRoot is false because the fragment manager attaches the returned view.
			contentView_ = inflater.inflate(R.layout.playground_ui02, container, false);
		}

		return contentView_;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		contentView_ = null;
		// ring is the only view kept in a field. The other views live only in their listeners.
		ring = null;
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// The ring must be assigned before initViews, which calls it without a null check.
		ring = hasViews.internalFindViewById(R.id.ring);
		CompoundButton idlingCheck = hasViews.internalFindViewById(R.id.idlingCheck);
		CompoundButton flucCheck = hasViews.internalFindViewById(R.id.flucCheck);
		SeekBar seekBar = hasViews.internalFindViewById(R.id.seekbar);

		// Listeners are attached only to views present in the layout.
		if(idlingCheck != null) {
			idlingCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean flag) {
					TodorokiFragmentImpl.this.onIdlingCheckedChanged(compoundButton, flag);
				}
			});
		}

		if(flucCheck != null) {
			flucCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean flag) {
					TodorokiFragmentImpl.this.onFluctuateCheckedChanged(compoundButton, flag);
				}
			});
		}

		if(seekBar != null) {
			// Only progress changes are forwarded. The touch start and stop callbacks are left
			// empty.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar0, int i, boolean flag) {
					// The fromUser flag passes through unchanged, and the parent uses it to choose
					// between animating and setting the level.
					TodorokiFragmentImpl.this.onFluctuateProgressChanged(seekBar0, i, flag);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar0) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar0) {
				}
			});
		}

		// Runs after the listeners are attached and ring is set.
		initViews();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Fired once the view exists, so internalFindViewById can resolve the ids in contentView_.
		viewNotifier.notifyViewChanged(this);
	}

	@Override
	@SuppressWarnings(value = {"unchecked"})
	public <T> void putBean(Class<T> beanClass, T bean) {
		beans.put(beanClass, bean);
	}

}
