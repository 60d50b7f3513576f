/*
 * Test panel that shows a fixed label, mirrors the main activity's sliding panel in a toggle
 * button, and opens the overlay activity. setupPanel runs after views are bound and configures the
 * toolbar through the attached listener. It also sets the toggle from the activity's current panel
 * state and registers panelSlideListener, which onDestroyView removes again. The toggle drives the
 * panel through setPanelCollapsed, and state changes coming back from the panel update the toggle.
 * The hosting activity is cast to MainActivity in several places, so it must be one.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Locale;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.DrivingOverlayActivity_;
import jp.selvedex.mle.soundtune.activity.MainActivity;
import jp.selvedex.mle.soundtune.fragment.LibraryBrowserListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.playground_ui01)
public class PlaygroundPanelFragment extends Fragment {

	@ViewById(R.id.playerToggle)
	ToggleButton playerToggle;

	@ViewById(R.id.nameText)
	TextView nameText;

	/**
	 * Set in onAttach and cleared in onDetach, so the home and toolbar calls check it for null.
	 */
	LibraryBrowserListener listener;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Enables options-menu callbacks so that onOptionsItemSelected below receives the home
		// item.
		setHasOptionsMenu(true);
		return null;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof LibraryBrowserListener) {
			listener = (LibraryBrowserListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement IFragmentTransitionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (listener != null) {
				listener.onNavigationRequested();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@AfterViews
	void setupPanel() {
		if (listener != null) {
			listener.configureToolbar(null, "Zoom bar", true);
		}
		nameText.setText("Zoom bar");
		// The initial check state is read from the activity, since the slide listener reports only
		// later changes.
		playerToggle.setChecked(((MainActivity)getActivity()).isPanelVisible());
		((MainActivity)getActivity()).addPanelSlideListener(panelSlideListener);
	}

	@Click(R.id.overlay_placeholder)
	void onPlaceholderClicked() {
	}

	@Click(R.id.openOverlay)
	void onOpenOverlayClicked() {
		// Starts DrivingOverlayActivity_ with an explicit intent from this fragment's context.
		Intent intent = new Intent(getContext(), DrivingOverlayActivity_.class);
		startActivity(intent);
	}

	@Click(R.id.playerToggle)
	void onPlayerToggleClicked(View view) {
		ToggleButton b = (ToggleButton) view;
		// The toggle has already flipped by the time the click handler runs, so checked is the new
		// state handed to the activity.
		boolean checked = b.isChecked();
		((MainActivity)getActivity()).setPanelCollapsed(checked);
	}

	/**
	 * Registered in setupPanel on each view creation and removed here when the view is destroyed,
	 * so at most one listener for this object is registered at a time.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((MainActivity)getActivity()).removePanelSlideListener(panelSlideListener);
	}

	/**
	 * Initialised with the instance, so it exists before setupPanel registers it; the same object
	 * is passed to add and remove so the removal matches.
	 */
	private SlidingUpPanelLayout.PanelSlideListener panelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {
		@Override
		public void onPanelSlide(View view, float v) {
			Log.d("slidingPanel!", String.format(Locale.ENGLISH, "slideOffset=%f",v));
		}

		@Override
		public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState panelState, SlidingUpPanelLayout.PanelState panelState1) {
			// Uses the new state, the last argument: any state other than HIDDEN checks the
			// toggle, so COLLAPSED and EXPANDED both leave it on.
			playerToggle.setChecked(panelState1 != SlidingUpPanelLayout.PanelState.HIDDEN);
			Log.d("slidingPanel!", String.format(Locale.ENGLISH, "panelState=%s->%s",panelState.toString(), panelState1.toString()));
		}
	};
}
