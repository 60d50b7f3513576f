/*
 * Binds the EQ settings screen's views and click and checked listeners onto the inherited
 * EqSettingsFragment fields, and saves and restores its clipboard, zoom range and zoom scale.
 * onCreate makes this fragment's own notifier the active one, registers this fragment with it and
 * restores state, then calls the base onCreate. After the view exists, onViewCreated fires the
 * notifier, which calls back into onViewChanged. That method looks up each view under rootView,
 * attaches handlers that forward to the base class, and ends with setupViews. onDestroyView drops
 * every view reference again, so the bound fields are only non-null between onViewChanged and
 * onDestroyView.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.widget.EqView;
import jp.selvedex.mle.soundtune.widget.EqZoomBar;
import jp.selvedex.mle.soundtune.widget.EqualizerCurveView;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EqSettingsFragment2 extends EqSettingsFragment implements BeanHolder, HasViews, OnViewChangedListener
{
	/**
	 * Holds the listener registered in setUp and is fired once per view creation from
	 * onViewCreated.
	 */
	private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

	/**
	 * internalFindViewById searches only under this view, so every lookup returns null before
	 * onCreateView and after onDestroyView.
	 */
	private View rootView;

	private void setUp(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		this.restoreState(savedInstanceState);
	}

	/**
	 * A null bundle means a first creation, and the fields keep their initial values; the keys
	 * read here must match the ones written in onSaveInstanceState.
	 */
	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}

		// Bundle.getIntArray returns null for an absent key, and getFloat returns 0 for an absent
		// key.
		this.clipboard = savedInstanceState.getIntArray("clipboard");
		this.zoomRange = savedInstanceState.getIntArray("_zoomValues");
		this.currentZoom = savedInstanceState.getFloat("_lastScale");
	}

	/**
	 * The factory's builder always produces an EqSettingsFragment2 that carries the builder's
	 * arguments.
	 */
	public static EqSettingsFragmentBuilder showConvertConfirm() {
		return new EqSettingsFragmentBuilder();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getBean(Class<T> clazz) {
		// The unchecked cast relies on putBean storing each value under its own class as key; an
		// unknown class gives null.
		return (T) beanMap.get(clazz);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return rootView == null ? null : rootView.findViewById(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Swapping notifiers makes the registration in setUp land in this instance's notifier. The
		// previous notifier is put back after super.onCreate, so later registrations elsewhere are
		// not captured here. setUp runs first so the restored fields are already set when the base
		// onCreate runs.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
		setUp(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class's view is used if it returns one; otherwise the layout is inflated
		// without attaching, because the fragment manager adds the returned view itself.
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_eq_settings, container, false);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the references lets the destroyed view hierarchy be released; a later
		// onViewChanged binds them again.
		rootView = null;
		infoText = null;
		quickPlayButton = null;
		lockToggle = null;
		bankRadios = null;
		bankARadio = null;
		bankBRadio = null;
		eqView = null;
		zoomScaleText = null;
		viewSwitcher = null;
		zoomViews = null;
		zoomPreview = null;
		zoomBar = null;
		fineTuneButton = null;
		resetButton = null;
		copyButton = null;
		pasteButton = null;
		bandsNumberRadios = null;
		bandsSmallRadio = null;
		bandsLargeRadio = null;
		panelToggle = null;
		upperPanel = null;
		lowerPanel = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must stay identical to the ones read in restoreState.
		outState.putIntArray("clipboard", clipboard);
		outState.putIntArray("_zoomValues", zoomRange);
		outState.putFloat("_lastScale", currentZoom);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Any lookup can return null if the layout lacks that id, which is why each listener below
		// is attached only after a null check.
		infoText = (TextView) hasViews.internalFindViewById(R.id.eqInfoText);
		quickPlayButton = (ImageButton) hasViews.internalFindViewById(R.id.eqQuickPlayButton);
		lockToggle = (CompoundButton) hasViews.internalFindViewById(R.id.eqLockToggle);
		bankRadios = (RadioGroup) hasViews.internalFindViewById(R.id.eqBankRadios);
		bankARadio = (RadioButton) hasViews.internalFindViewById(R.id.eqBankARadio);
		bankBRadio = (RadioButton) hasViews.internalFindViewById(R.id.eqBankBRadio);
		eqView = (EqView) hasViews.internalFindViewById(R.id.eqMainView);
		zoomScaleText = (TextView) hasViews.internalFindViewById(R.id.eqZoomScale);
		viewSwitcher = (ViewSwitcher) hasViews.internalFindViewById(R.id.eqViewSwitcher);
		zoomViews = hasViews.internalFindViewById(R.id.eqZoomViews);
		zoomPreview = (EqualizerCurveView) hasViews.internalFindViewById(R.id.eqZoomPreview);
		zoomBar = (EqZoomBar) hasViews.internalFindViewById(R.id.eqZoomBar);
		fineTuneButton = (Button) hasViews.internalFindViewById(R.id.eqFineTuneButton);
		resetButton = (Button) hasViews.internalFindViewById(R.id.eqResetButton);
		copyButton = (Button) hasViews.internalFindViewById(R.id.eqCopyButton);
		pasteButton = (Button) hasViews.internalFindViewById(R.id.eqPasteButton);
		bandsNumberRadios = (RadioGroup) hasViews.internalFindViewById(R.id.eqBandsNumberRadios);
		bandsSmallRadio = (RadioButton) hasViews.internalFindViewById(R.id.eqBandsSmallRadio);
		bandsLargeRadio = (RadioButton) hasViews.internalFindViewById(R.id.eqBandsLargeRadio);
		panelToggle = (CompoundButton) hasViews.internalFindViewById(R.id.eqPanelToggle);
		upperPanel = hasViews.internalFindViewById(R.id.eqUpperPanel);
		lowerPanel = hasViews.internalFindViewById(R.id.eqLowerPanel);
		// The back button is not kept in a field; only its click is routed to cancelEdit.
		View view = hasViews.internalFindViewById(R.id.eqBackButton);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					cancelEdit();
				}
			});
		}
		if (quickPlayButton != null) {
			quickPlayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showInfoDialog();
				}
			});
		}
		if (fineTuneButton != null) {
			fineTuneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openBandEditor();
				}
			});
		}
		if (resetButton != null) {
			resetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					confirmReset();
				}
			});
		}
		if (copyButton != null) {
			copyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					copyBands();
				}
			});
		}
		if (pasteButton != null) {
			pasteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					pasteBands();
				}
			});
		}
		if (bandsSmallRadio != null) {
			bandsSmallRadio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Both band-count radios share one handler, which receives the clicked radio
					// as a CompoundButton.
					onBandCountChanged((CompoundButton) view);
				}
			});
		}
		if (bandsLargeRadio != null) {
			bandsLargeRadio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onBandCountChanged((CompoundButton) view);
				}
			});
		}
		if (lockToggle != null) {
			lockToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onLockClick(view);
				}
			});
		}
		if (panelToggle != null) {
			panelToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					animateToggle((CompoundButton) view);
				}
			});
			// CompoundButton toggles its checked state before it runs the click listener, so one
			// tap runs onPanelToggled first and animateToggle second.
			panelToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
					onPanelToggled(compoundButton, z);
				}
			});
		}
		if (bankARadio != null) {
			// A checked-change listener fires for each radio whose state changes, so switching
			// banks calls onBankChanged for both radios, with z telling which one became checked.
			bankARadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
					onBankChanged(compoundButton, z);
				}
			});
		}
		if (bankBRadio != null) {
			bankBRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
					onBankChanged(compoundButton, z);
				}
			});
		}
		// Runs last, after every field is bound and every listener is attached.
		setupViews();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Calls onViewChanged on the listener registered in setUp, which is this fragment.
		this.notifier.notifyViewChanged(this);
	}

	@Override
	public <T> void putBean(Class<T> clazz, T t) {
		beanMap.put(clazz, t);
	}

	/**
	 * Backing store for getBean and putBean, keyed by class.
	 */
	private final Map<Class<?>, Object> beanMap = new HashMap<Class<?>, Object>();

	public static class EqSettingsFragmentBuilder extends FragmentBuilder<EqSettingsFragmentBuilder, EqSettingsFragment> {

		@Override
		public EqSettingsFragment build() {
			// The declared return type is EqSettingsFragment, but the object built is always this
			// subclass.
			EqSettingsFragment2 eqSettingsFragment = new EqSettingsFragment2();
			eqSettingsFragment.setArguments(args);
			return eqSettingsFragment;
		}
	}

}
