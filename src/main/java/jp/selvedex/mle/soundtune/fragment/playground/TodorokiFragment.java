package jp.selvedex.mle.soundtune.fragment.playground;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.fragment.LibraryBrowserListener;
import jp.selvedex.mle.soundtune.widget.TodorokiRing;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.playground_ui02)
public class TodorokiFragment extends Fragment {

	@ViewById(R.id.ring)
	TodorokiRing ring;
	LibraryBrowserListener listener;

	@AfterViews
	void initViews() {
		if(listener != null) {
			listener.configureToolbar(null, "Todoroki widget", true);
		}

		// Math.random returns a value in [0, 1), so each fluctuation sample falls in that range.
		ring.setOnFluctuateListener(new TodorokiRing.FluctuationSource() {
			@Override
			public float getFluctuation() {
				return (float) Math.random();
			}
		});
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Attaching fails with a RuntimeException when the host activity does not implement
		// LibraryBrowserListener.
		if (context instanceof LibraryBrowserListener) {
			listener = (LibraryBrowserListener) context;
		}
		else {
			throw new RuntimeException(context.toString() + " must implement IFragmentTransitionListener");
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Enables menu callbacks for the home item, then returns null so the subclass inflates the
		// layout.
		setHasOptionsMenu(true);

		return null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item is consumed only while a listener is attached.
		if(item.getItemId() == android.R.id.home) {
			if(listener != null) {
				listener.onNavigationRequested();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@SeekBarProgressChange(R.id.seekbar)
	void onFluctuateProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// A user change without a touch, such as a key step, is animated toward the new level.
		// Touch drags and changes made in code set the level directly.
		if(fromUser && !seekBar.isPressed()) {
			ring.animateLevel(progress);
		}
		else {
			ring.setLevel(progress);
		}
	}

	/**
	 * flucCheck drives setPulsing and idlingCheck drives setFluctuating.
	 */
	@CheckedChange(R.id.flucCheck)
	void onFluctuateCheckedChanged(CompoundButton button, boolean checked) {
		ring.setPulsing(checked);
	}

	@CheckedChange(R.id.idlingCheck)
	void onIdlingCheckedChanged(CompoundButton button, boolean checked) {
		ring.setFluctuating(checked);
	}

}
