/*
 * Hosts a small stack of child fragments under its own toolbar and routes list clicks from them.
 * After views are bound, setupToolbar asks the attached listener to configure the toolbar. If the
 * child back stack is empty, it then shows the tester browser as the first child. Item clicks go
 * through handleItemClick, which either pushes the region screen or shows a snackbar with the
 * item's title. Every push goes through replaceChildFragment, so it lands on the child back stack,
 * and popChildFragment unwinds that stack while keeping its bottom entry.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.content.Context;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

import java.util.Map;
import java.util.TreeMap;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.fragment.LibraryBrowserListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.playground)
public class PlaygroundFragment extends Fragment implements LibraryBrowserListener {
	/**
	 * Static id-to-title table read by showTitledFragment and handleItemClick; its only entry is
	 * id 40.
	 */
	public static final Map<Integer, String> titles = new TreeMap<Integer, String>() {{
		put(40, "Region");
	}};

	@ViewById(R.id.toolbar)
	Toolbar toolbar;

	/**
	 * Set in onAttach and cleared in onDetach, so every call through it is guarded by a null
	 * check.
	 */
	LibraryBrowserListener listener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The attaching context must implement LibraryBrowserListener; any other context fails
		// fast here with a RuntimeException.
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
		// The home (up) item is consumed only while a listener is attached; otherwise it falls
		// through to the default handling.
		if (item.getItemId() == android.R.id.home) {
			if (listener != null) {
				listener.onNavigationRequested();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void configureToolbar(Toolbar toolbar, String navigationTitle, boolean isListener) {
	}

	@Override
	public void onNavigationRequested() {
	}

	@AfterViews
	void setupToolbar() {
		if (listener != null) {
			listener.configureToolbar(toolbar, null, true);
		}

		// The first child is seeded only when the child back stack is empty, so a stack the
		// fragment manager has restored is kept instead of getting a duplicate pushed on top.
		if (getChildFragmentManager().getBackStackEntryCount() <= 0) {
			showTitledFragment(R.string.library_menu_tester);
		}
	}

	private void showTitledFragment(final int menuId) {
		FragmentManager mgr = getChildFragmentManager();

		String title = PlaygroundFragment.titles.get(menuId);

		Fragment fragment = null;

		switch (menuId) {
			case R.string.library_menu_tester:
				fragment = PlaygroundBrowserIdFragment.newBuilder().withId(menuId).build();
				break;
		}

		replaceChildFragment(fragment, title);
	}

	public boolean popChildFragment() {
		FragmentManager mgr = getChildFragmentManager();
		int backStackCount = mgr.getBackStackEntryCount();
		// Pops only while more than one entry remains, so the base screen always stays. For
		// example, a count of 2 pops to 1 and returns true, while a count of 1 returns false to
		// tell the caller nothing was popped.
		if (backStackCount > 1) {
			mgr.popBackStack();
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(int menuId, long id, String title, View[] view) {
		switch (menuId) {
			case R.string.library_menu_tester:
				handleItemClick((int)id);
				break;

			default:
				handleItemClick((int)id);
				break;
		}
	}

	// Id 40 opens the region screen; any other id shows its title, if it has one.
	private void handleItemClick(int id) {
		String title = null;
		if (id != 40) {
			if (titles.containsKey(id)) {
				title = titles.get(id);
			}
			// A missing id leaves title null, and isEmpty treats null and empty alike, so no
			// snackbar appears; getView() must return a view here because Snackbar anchors to it.
			if (!TextUtils.isEmpty(title)) {
				Snackbar.make(getView(), title, Snackbar.LENGTH_SHORT).show();
			}
		} else {
			replaceChildFragment(new PlaygroundRegionFragmentViews(),
								 null);
		}
	}

	private void replaceChildFragment(Fragment fragment, String stackName) {
		FragmentManager mgr = getChildFragmentManager();

		// A null fragment, as from a menu id with no matching case in showTitledFragment, is
		// skipped without any transaction.
		if (fragment != null) {
			FragmentTransaction ft = mgr.beginTransaction();

			// The four animations are enter and exit for the push, then enter and exit for the
			// pop, so popping slides the opposite way.
			ft.setCustomAnimations(
			    R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_left,
			    R.anim.fragment_slide_in_left,  R.anim.fragment_slide_out_right
                    );
			// The same name tags the fragment and its back-stack entry; replace swaps out the
			// current child in R.id.content, and addToBackStack lets a later pop bring it back.
			ft.replace(R.id.content, fragment, stackName);
			ft.addToBackStack(stackName);
			ft.commit();
		}
	}
}
