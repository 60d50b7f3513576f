/*
 * Fills in FineTuneFragment's view fields, click handlers, argument and saved state. onCreate
 * makes its own notifier active, registers this fragment, copies bandIndex from the arguments and
 * then from any saved state, and only then calls the base onCreate. When onViewCreated fires the
 * notifier, onViewChanged looks up each view under rootView, wires the close, left, right, up and
 * down buttons, and calls setupViews. bandIndex is saved under the same key it is read from, and
 * the builder writes that key into the arguments.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.widget.EqScrollView;
import jp.selvedex.mle.soundtune.widget.EqSeekBar;
import jp.selvedex.mle.soundtune.widget.EqualizerCurveView;
import jp.selvedex.mle.soundtune.widget.SymbolButton;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FineTuneFragmentImpl extends FineTuneFragment implements BeanHolder, HasViews, OnViewChangedListener
{
	private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

	/**
	 * All view lookups go through this root; it is null before onCreateView and after
	 * onDestroyView.
	 */
	private View rootView;

	/**
	 * Saved state is restored after the arguments are injected, so it wins: an argument of 3 and a
	 * saved value of 5 leave bandIndex at 5.
	 */
	private void setUp(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		this.injectArguments();
		this.restoreState(savedInstanceState);
	}

	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}

		// Bundle.getInt returns 0 when the key is absent.
		this.bandIndex = savedInstanceState.getInt("bandIndex");
	}

	public static FineTuneFragmentImplBuilder builder() {
		return new FineTuneFragmentImplBuilder();
	}

	private void injectArguments() {
		Bundle bundle = getArguments();
		if (bundle == null) {
			return;
		}

		// Without the key, bandIndex keeps its current value, which is 0 on a fresh instance.
		if (bundle.containsKey("bandIndex")) {
			this.bandIndex = bundle.getInt("bandIndex");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getBean(Class<T> clazz) {
		// Returns whatever putBean stored for that class, or null if nothing was stored.
		return (T) beanMap.get(clazz);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return rootView == null ? null : rootView.findViewById(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This notifier is active only during setUp and the base onCreate; the previous one is
		// restored afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
		setUp(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without attaching, because the fragment manager attaches the
		// returned view.
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_fine_tune, container, false);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// These references are cleared so the destroyed views can be released; onViewChanged binds
		// them again for a new view.
		rootView = null;
		header = null;
		infoText = null;
		seekInfoText = null;
		leftText = null;
		rightText = null;
		leftButton = null;
		rightButton = null;
		upButton = null;
		downButton = null;
		seekBar = null;
		scrollView = null;
		eqPreview = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under the key restoreState reads, which is also the argument key.
		outState.putInt("bandIndex", bandIndex);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Each field can come back null if the layout lacks the id; the listener wiring below
		// checks for that.
		header = (RelativeLayout) hasViews.internalFindViewById(R.id.ftHeader);
		infoText = (TextView) hasViews.internalFindViewById(R.id.ftInfoText);
		seekInfoText = (TextView) hasViews.internalFindViewById(R.id.ftSeekInfoText);
		leftText = (TextView) hasViews.internalFindViewById(R.id.ftLeftText);
		rightText = (TextView) hasViews.internalFindViewById(R.id.ftRightText);
		leftButton = (SymbolButton) hasViews.internalFindViewById(R.id.ftLeftButton);
		rightButton = (SymbolButton) hasViews.internalFindViewById(R.id.ftRightButton);
		upButton = (SymbolButton) hasViews.internalFindViewById(R.id.ftUpButton);
		downButton = (SymbolButton) hasViews.internalFindViewById(R.id.ftDownButton);
		seekBar = (EqSeekBar) hasViews.internalFindViewById(R.id.ftSeekBar);
		scrollView = (EqScrollView) hasViews.internalFindViewById(R.id.ftScrollView);
		eqPreview = (EqualizerCurveView) hasViews.internalFindViewById(R.id.ftEqPreview);
		// The close button is not kept in a field; only its click is wired.
		View view = hasViews.internalFindViewById(R.id.ftCloseButton);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onCloseClicked();
				}
			});
		}
		if (leftButton != null) {
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onPrevClicked();
				}
			});
		}
		if (rightButton != null) {
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onNextClicked();
				}
			});
		}
		// Up and down share onArrowClicked, which tells them apart by view id.
		if (upButton != null) {
			upButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onArrowClicked(view);
				}
			});
		}
		if (downButton != null) {
			downButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onArrowClicked(view);
				}
			});
		}
		// setupViews uses seekBar and scrollView without null checks, so the layout must contain
		// both ids.
		setupViews();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Triggers onViewChanged on this fragment through the notifier registered in setUp.
		this.notifier.notifyViewChanged(this);
	}

	@Override
	public <T> void putBean(Class<T> clazz, T t) {
		beanMap.put(clazz, t);
	}

	/**
	 * Backing map for getBean and putBean.
	 */
	private final Map<Class<?>, Object> beanMap = new HashMap<Class<?>, Object>();

	public static class FineTuneFragmentImplBuilder extends FragmentBuilder<FineTuneFragmentImplBuilder, FineTuneFragment> {

		@Override
		public FineTuneFragment build() {
			FineTuneFragmentImpl fineTuneFragment = new FineTuneFragmentImpl();
			// The arguments set here are what injectArguments reads back in onCreate.
			fineTuneFragment.setArguments(args);
			return fineTuneFragment;
		}

		public FineTuneFragmentImplBuilder withBandIndex(int bandIndex) {
			// Stored under the key injectArguments checks with containsKey.
			args.putInt("bandIndex", bandIndex);
			return this;
		}
	}

}
