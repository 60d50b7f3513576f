/*
 * Builds the development menu as a stack of child fragments inside R.id.content. setupToolbar puts
 * the group list there on the first view creation, and onItemClick either opens a group's screen
 * list or passes the item id to openScreen. Every screen goes through replaceChildFragment, which
 * also records a back stack entry. Item ids from the title maps drive the switch in openScreen, so
 * a new entry needs both a map line and a case. The host activity must implement
 * LibraryBrowserListener; popChildBackStack lets it undo one level before its own back handling.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Map;
import java.util.TreeMap;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.AspVersionActivity_;
import jp.selvedex.mle.soundtune.activity.PmgDemoActivity_;
import jp.selvedex.mle.soundtune.fragment.LibraryBrowserListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * The development menu of the library tab: a list of groups (menuTitles), each opening a list of
 * its screens; a screen opens in R.id.content on this fragment's own back stack.
 */
@EFragment(R.layout.playground)
public class PlaygroundMenuFragment extends Fragment implements LibraryBrowserListener {
	/**
	 * The groups, keyed by the menu type that PlaygroundBrowserFragment turns into a list; group 4
	 * lists the tester's entries (PlaygroundFragment.titles).
	 */
	public static final Map<Integer, String> menuTitles = new TreeMap<Integer, String>() {{
		// Keys are the group numbers that item ids are built on: group 1 owns ids 10 to 19 and
		// group 3 ids 30 to 39. A TreeMap iterates in key order, so groups come out sorted.
		put(0, "UI");
		put(1, "Communication");
		put(2, "In-app billing");
		put(3, "Demo");
		put(4, "Tester");
	}};

	/** Item ids are 10 * group + position, as the tester's region item 40 is in group 4. */
	public static final Map<Integer, String> uiTitles = new TreeMap<Integer, String>() {{
		// Group 0 uses the bare positions 0 to 6, which are also cases 0 to 6 in openScreen; for
		// example 6, "Error dialog", opens PlaygroundRegionFragment_.
		put(0, "Zoom bar");
		put(1, "Todoroki widget");
		put(2, "Speaker Level Fine-tune");
		put(3, "Time Alignment Fine-tune");
		put(4, "SC gear");
		put(5, "Vector Browser");
		put(6, "Error dialog");
	}};

	public static final Map<Integer, String> communicationTitles = new TreeMap<Integer, String>() {{
		// Group 1: ids 10 to 14, each a case in openScreen that opens a screen in R.id.content.
		put(10, "Comm test1");
		put(11, "ASP Comm Test");
		put(12, "Firebase test1");
		put(13, "Source calibration");
		put(14, "USB Signal Condition Setting Test");
	}};

	/** The code has no billing test screen, so the group lists nothing. */
	public static final Map<Integer, String> inAppBillingTitles = new TreeMap<Integer, String>();

	public static final Map<Integer, String> demoTitles = new TreeMap<Integer, String>() {{
		// Group 3: both ids start an activity in openScreen instead of a child fragment, so they
		// add no back stack entry.
		put(30, "PMG player demo");
		put(31, "ASP version");
	}};

	@ViewById(R.id.toolbar)
	Toolbar toolbar;

	/**
	 * Host set in onAttach and cleared in onDetach; every use checks for null, so toolbar and home
	 * callbacks do nothing while detached.
	 */
	LibraryBrowserListener listener;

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
		// Home is consumed only while a host is attached; without one, or for any other item, the
		// default handling runs.
		if (item.getItemId() == android.R.id.home) {
			if (listener != null) {
				listener.onNavigationRequested();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Left empty; the toolbar is handed to the host's listener in setupToolbar instead.
	 */
	@Override
	public void configureToolbar(Toolbar toolbar, String navigationTitle, boolean isListener) {
	}

	/**
	 * Left empty; home navigation goes to the host from onOptionsItemSelected.
	 */
	@Override
	public void onNavigationRequested() {
	}

	@AfterViews
	void setupToolbar() {
		if (listener != null) {
			listener.configureToolbar(toolbar, null, true);
		}

		// The group list is shown once; a restored back stack is kept as it is.
		if (getChildFragmentManager().getBackStackEntryCount() <= 0) {
			// The "menu" entry is the bottom of the child back stack, and popChildBackStack never
			// goes below it.
			replaceChildFragment(PlaygroundBrowserIdFragment.newBuilder().withId(R.string.library_menu_playground).build(),
					"menu");
		}
	}

	/**
	 * Pops one screen of this menu; the group list itself is never popped, so false lets the caller
	 * handle back.
	 */
	public boolean popChildBackStack() {
		FragmentManager mgr = getChildFragmentManager();
		// Counts include the group list. With the group list and one screen list the count is 2,
		// so one pop returns to the groups. With the group list alone the count is 1 and false is
		// returned.
		if (mgr.getBackStackEntryCount() > 1) {
			mgr.popBackStack();
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(int menuType, long id, String title, View[] view) {
		// Only the group list carries R.string.library_menu_playground; any other menuType is
		// taken as a screen list, and its id goes to openScreen.
		if (menuType == R.string.library_menu_playground) {
			// A group: its list of screens.
			replaceChildFragment(PlaygroundBrowserIdFragment.newBuilder().withId((int) id).build(),
					menuTitles.get((int) id));
		} else {
			// The long id is narrowed to int; the keys used here are small, so 40 stays 40.
			openScreen((int) id);
		}
	}

	/**
	 * Turns an item id into a new screen instance. Ids that start an activity return early, and
	 * ids with no case, such as anything in the empty billing group, do nothing.
	 */
	private void openScreen(int id) {
		Fragment fragment = null;
		switch (id) {
			case 0:
				fragment = new PlayerPlaygroundFragmentImpl();
				break;
			case 1:
				fragment = new TodorokiFragmentImpl();
				break;
			case 2:
				fragment = new SpeakerLevelFragmentImpl();
				break;
			case 3:
				fragment = new TimeAlignmentFragmentBinder();
				break;
			case 4:
				fragment = new GearControlFragmentBinder();
				break;
			case 5:
				fragment = new VectorBrowserFragment2();
				break;
			case 6:
				// Case 6 creates the generated subclass PlaygroundRegionFragment_, which binds the
				// spinner; case 40 creates a different class for the tester's entry.
				fragment = new PlaygroundRegionFragment_();
				break;
			case 10:
				fragment = new PlaygroundComm01FragmentViews();
				break;
			case 11:
				fragment = new PlaygroundCommAspFragmentViews();
				break;
			case 12:
				fragment = new PlaygroundFirebaseFragmentViews();
				break;
			case 13:
				fragment = new SourceCalibrationFragmentBinding();
				break;
			case 14:
				fragment = new UsbSignalConditionViewFragment();
				break;
			case 30:
				// Activities open outside this fragment's back stack, so back from them returns to
				// the current screen list.
				startActivity(new Intent(getContext(), PmgDemoActivity_.class));
				return;
			case 31:
				startActivity(new Intent(getContext(), AspVersionActivity_.class));
				return;
			case 40:
				fragment = new PlaygroundRegionFragmentViews();
				break;
			default:
				return;
		}
		// A screen entry has a null name and tag, so it can only be popped by position, never
		// found by name.
		replaceChildFragment(fragment, null);
	}

	private void replaceChildFragment(Fragment fragment, String stackName) {
		// Uses the child fragment manager, so screens live in this fragment's R.id.content on a
		// back stack of their own, apart from the activity's.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// The first two animations play when an entry is pushed and the last two when it is
		// popped, sliding the other way.
		ft.setCustomAnimations(
				R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_left,
				R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_right);
		ft.replace(R.id.content, fragment, stackName);
		// Every replace is recorded, the first group list included, which is why popChildBackStack
		// compares the count with 1.
		ft.addToBackStack(stackName);
		// commit is asynchronous, so the back stack count seen by popChildBackStack or
		// setupToolbar changes only once the transaction has run.
		ft.commit();
	}
}
