/*
 * Opens the engineering screens the way a user would, starting the main activity with
 * PresetTables.autoApply set. Rows are found by their visible text and clicked through clickRow,
 * which walks up to the list row and idles the main looper. Screens opened from the playground go
 * on PlaygroundMenuFragment's own child stack, and shown() reads whichever fragment sits in its
 * content container. Back is sent through LibraryFragment.handleBack. The version activity is also
 * built on its own to check its text and its close button.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.AspVersionActivity_;
import jp.selvedex.mle.soundtune.activity.MainActivity_;
import jp.selvedex.mle.soundtune.config.PresetTables;
import jp.selvedex.mle.soundtune.fragment.LibraryFragment;
import jp.selvedex.mle.soundtune.fragment.NumberPickerDialogFragment;
import jp.selvedex.mle.soundtune.fragment.TimeAlignmentDialogFragment;

/**
 * The engineering screens as the main screen's library tab reaches them: the two menu entries
 * behind the preset flag, the development menu's groups and screens, and the library version
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class PlaygroundMenuTest {

    @After
    public void tearDown() {
        // autoApply is static, so it is reset here or later tests would start with the engineering
        // entries shown.
        PresetTables.autoApply = false;
    }

    /** Clicks the list row that shows the text. */
    private static void clickRow(View root, String text) {
        // The assert fails with the row's text in the message, which names the row that could not
        // be found.
        View found = find(root, text);
        assertNotNull("row " + text, found);
        // Climbs to the RecyclerView's direct child so the click lands on the row itself rather
        // than on its label.
        while (!(found.getParent() instanceof RecyclerView)) {
            found = (View) found.getParent();
        }
        found.performClick();
        // Runs the fragment transactions and posts that the click caused, so the next screen is in
        // place before the test looks at it.
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String text) {
        // isShown skips a matching TextView when it or any ancestor is not visible, so the search
        // only finds rows that are actually on screen.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Fragment shown(Fragment parent) {
        // Returns null when nothing has been put into the parent's content container.
        return parent.getChildFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void theFlagShowsBothEntriesAndThePlaygroundOpensItsScreens() {
        PresetTables.autoApply = true;
        // Started screens must be declared in the manifest, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity_ host = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ShadowLooper.idleMainLooper();
        View root = host.getWindow().getDecorView();
        // The library tab is expected in the main activity's content container right after
        // start-up.
        LibraryFragment library = (LibraryFragment) host.getSupportFragmentManager().findFragmentById(R.id.content);

        assertNotNull(find(root, host.getString(R.string.library_menu_tester)));
        clickRow(root, host.getString(R.string.library_menu_playground));
        PlaygroundMenuFragment menu = (PlaygroundMenuFragment) shown(library);

        // A group lists its screens, and a screen opens on the menu's own stack.
        clickRow(root, "UI");
        clickRow(root, "SC gear");
        assertTrue(shown(menu) instanceof GearControlFragment);
        // The first back pops the gear screen to the group's screen list, and the second returns
        // to the group list; both return true because the menu handled them.
        assertTrue(library.handleBack(false));
        ShadowLooper.idleMainLooper();
        assertTrue(shown(menu) instanceof PlaygroundBrowserFragment);
        assertTrue(library.handleBack(false));
        ShadowLooper.idleMainLooper();

        clickRow(root, "Communication");
        clickRow(root, "Comm test1");
        assertTrue(shown(menu) instanceof PlaygroundComm01Fragment);
        // Back is pressed twice, from the Comm test1 screen back to the group list, as in the UI
        // case above.
        library.handleBack(false);
        library.handleBack(false);
        ShadowLooper.idleMainLooper();

        clickRow(root, "Demo");
        clickRow(root, "ASP version");
        // ASP version opens an activity rather than a fragment on the menu's stack, so it is
        // checked as the next started activity.
        assertEquals(AspVersionActivity_.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // With only the group list left, back is the library's own.
        library.handleBack(false);
        ShadowLooper.idleMainLooper();
        // false means the child stack has nothing left to pop.
        assertFalse(menu.popChildBackStack());
    }

    /** Starts the app with the flag on and opens a playground screen from its group; returns the menu. */
    private static PlaygroundMenuFragment openScreen(String group, String screen) {
        // The flag is set here too, because each test starts a fresh app.
        PresetTables.autoApply = true;
        MainActivity_ host = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ShadowLooper.idleMainLooper();
        View root = host.getWindow().getDecorView();
        clickRow(root, host.getString(R.string.library_menu_playground));
        PlaygroundMenuFragment menu = (PlaygroundMenuFragment) shown(
                host.getSupportFragmentManager().findFragmentById(R.id.content));
        clickRow(root, group);
        clickRow(root, screen);
        return menu;
    }

    @Test
    public void theTodorokiWidgetScreenShowsItsRing() {
        Fragment screen = shown(openScreen("UI", "Todoroki widget"));

        assertTrue(screen instanceof TodorokiFragment);
        assertTrue(screen.getView().findViewById(R.id.ring).isShown());
    }

    @Test
    public void aDistancePickedInTheTimeAlignmentDialogShowsOnTheFineTuneScreen() {
        PlaygroundMenuFragment menu = openScreen("UI", "Time Alignment Fine-tune");
        View screen = shown(menu).getView();
        screen.findViewById(R.id.dialogButton).performClick();
        ShadowLooper.idleMainLooper();
        TimeAlignmentDialogFragment dialog = null;
        // Goes through every child fragment, keeping the last TimeAlignmentDialogFragment found.
        for (Fragment fragment : menu.getChildFragmentManager().getFragments()) {
            if (fragment instanceof TimeAlignmentDialogFragment) {
                dialog = (TimeAlignmentDialogFragment) fragment;
            }
        }
        assertNotNull(dialog);

        // The front left speaker, 62.5 cm, picked on the number picker.
        dialog.getView().findViewById(R.id.distanceText).performClick();
        ShadowLooper.idleMainLooper();
        // The picker dialog is looked up by its tag, which is the class's full name, on the menu's
        // child manager.
        View picker = ((NumberPickerDialogFragment) menu.getChildFragmentManager()
                .findFragmentByTag(NumberPickerDialogFragment.class.getName())).getView();
        ((NumberPicker) picker.findViewById(R.id.datePicker)).setValue(625 / 25);
        picker.findViewById(R.id.npDoneButton).performClick();
        ShadowLooper.idleMainLooper();

        // The picked distance should appear both in the front left speaker's field and in the
        // screen's distance field.
        assertEquals("62.5cm", ((TextView) screen.findViewById(R.id.distTopLeftText)).getText().toString());
        assertEquals("62.5cm", ((TextView) screen.findViewById(R.id.distanceText)).getText().toString());
    }

    @Test
    public void theVersionScreenShowsTheNativeLibrariesVersions() {
        // Built directly, without the menu, since the row test above already covers reaching this
        // screen.
        AspVersionActivity_ activity = Robolectric.buildActivity(AspVersionActivity_.class).setup().get();

        assertEquals("ASP JNI Version: soundtune-core stand-in 1.0",
                ((TextView) activity.findViewById(R.id.textview1)).getText().toString());
        assertEquals("PMG JNI version: PMG stand-in 1.0",
                ((TextView) activity.findViewById(R.id.textview2)).getText().toString());
        activity.findViewById(R.id.button).performClick();
        // The button is expected to close the screen.
        assertTrue(activity.isFinishing());
    }
}
