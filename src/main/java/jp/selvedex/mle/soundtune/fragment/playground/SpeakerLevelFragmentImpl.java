/*
 * Supplies the layout, view binding and instance-state handling for SpeakerLevelFragment. onCreate
 * makes its own notifier current, registers the fragment and restores the saved fields before the
 * parent's onCreate runs. onCreateView inflates playground_ui03, and onViewCreated fires the
 * notifier so onViewChanged binds the six views and calls initViews. onSaveInstanceState and
 * restoreState use the same six bundle keys, and onDestroyView nulls every view reference.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.BandSettings.SpeakerPosition;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SpeakerLevelFragmentImpl extends SpeakerLevelFragment
		implements BeanHolder, HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();
	private final Map<Class<?>, Object> beans = new HashMap<>();
	private View contentView_;

	private void registerViewListener(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The fields are restored before super.onCreate and before any view exists, so initViews
        // later sees the saved selections.
        restoreState(savedInstanceState);
    }

	@Override
	@SuppressWarnings(value = {"unchecked"})
	public <T> T getBean(Class<T> beanClass) {
		return (T) beans.get(beanClass);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return contentView_ == null? null: (T) contentView_.findViewById(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The previous notifier is put back right after super.onCreate, so the swap lasts only for
		// this call.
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
			contentView_ = inflater.inflate(R.layout.playground_ui03, container, false);
		}

		return contentView_;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears every view field that onViewChanged sets, so no destroyed views are kept.
		contentView_ = null;
		titleText = null;
		dialogButton = null;
		gainText = null;
		levelView = null;
		hapticTypeSpinner = null;
		hapticParamSpinner = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // The keys must match those read in restoreState. The enums and the position are stored as
        // Serializable.
        outState.putInt("levelValue", levelValue);
        outState.putIntArray("levels", levels);
        outState.putSerializable("position", position);
        outState.putSerializable("_hapticType", hapticType);
        outState.putSerializable("_hapticParam", hapticParam);
        outState.putSerializable("_vibrateTime", vibrateTime);
    }

	@Override
	public void onViewChanged(HasViews hasViews) {
		// These are the same ids the parent's onConfigurationChanged looks up again after
		// re-inflation.
		titleText = hasViews.internalFindViewById(R.id.nameText);
		dialogButton = hasViews.internalFindViewById(R.id.dialogButton);
		gainText = hasViews.internalFindViewById(R.id.gainText);
		levelView = hasViews.internalFindViewById(R.id.levelView);
		hapticTypeSpinner = hasViews.internalFindViewById(R.id.hapticTypeSpinner);
		hapticParamSpinner = hasViews.internalFindViewById(R.id.hapticParamSpinner);

		// Runs only after all six fields are assigned, because initViews uses them without null
		// checks.
		initViews();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		viewNotifier.notifyViewChanged(this);
	}

	@Override
	@SuppressWarnings(value = {"unchecked"})
	public <T> void putBean(Class<T> beanClass, T bean) {
		beans.put(beanClass, bean);
	}

	private void restoreState(Bundle savedInstanceState) {
        // No bundle means a first creation, so the field initialisers stay in effect.
        if (savedInstanceState == null) return;
        levelValue = savedInstanceState.getInt("levelValue");
        levels = savedInstanceState.getIntArray("levels");
        position = ((SpeakerPosition) savedInstanceState.getSerializable("position"));
        // The casts require the bundle values written by onSaveInstanceState under the same keys.
        hapticType = (HapticType) savedInstanceState.getSerializable("_hapticType");
        hapticParam = (HapticParam) savedInstanceState.getSerializable("_hapticParam");
        vibrateTime = (VibrateTime) savedInstanceState.getSerializable("_vibrateTime");
    }

}
