/*
 * Finds the launcher activity through the manifest, starts it through Robolectric and waits out
 * the splash. It then checks the bottom navigation and the player panel, and lays the window out
 * at 1080 by 1920 pixels. Finally it draws that layout to a PNG and writes an indented view tree
 * through dump, both into target under the working directory.
 */
package jp.selvedex.mle.soundtune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.List;

import jp.selvedex.mle.soundtune.app.App;

/**
 * Starts the app as the launcher does (the manifest's launcher intent, the Application first) and
 * writes what the main screen shows on a phone once the splash has gone: target/main-screen.png and
 * target/main-screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartAppTest {

    /**
     * Writes one line per view: the class name, then the resource entry name if the view has an
     * id, then a hidden mark if it is not VISIBLE. Children follow recursively, each level
     * indented two more spaces.
     */
    private static void dump(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getName());
        // Views with NO_ID get no name, since getResourceEntryName needs a real resource id.
        if (view.getId() != View.NO_ID) {
            out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        out.append(view.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ", out);
            }
        }
    }

    @Test
    public void opensTheMainScreenWithItsThreeTabsAndThePlayerPanel() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // Exactly one launcher activity must match, so the class taken from it is unambiguous.
        assertEquals(1, found.size());
        Class<? extends Activity> launcherClass =
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // setClassName puts the resolved class into the launcher intent, so the activity receives
        // the same intent that the launcher would send.
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(launcherClass, launcher.setClassName(
                        RuntimeEnvironment.getApplication(), launcherClass.getName())).setup();
        ShadowLooper.idleMainLooper();
        Activity activity = controller.get();
        // The splash stands over the main screen until its countdown ends.
        for (int i = 0; i < 500 && ((App) activity.getApplication()).isSplashPending(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();

        BottomNavigationView tabs = activity.findViewById(R.id.navigation);
        assertEquals(3, tabs.getMenu().size());
        assertNotNull(activity.findViewById(R.id.slidingPanel));
        assertNotNull(activity.findViewById(R.id.miniPlayer));

        View root = activity.getWindow().getDecorView();
        // 1080 by 1920 pixels is 360 by 640 dp at xxhdpi (3×), which matches the configured
        // qualifiers.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // The collapsed player's line shows whole within it.
        TextView line = activity.findViewById(R.id.miniThroughText);
        assertEquals("Not playing", line.getText().toString());
        ViewGroup player = activity.findViewById(R.id.miniPlayer);
        // The drawn text's height is its top padding plus its layout height; shown starts out in
        // the line's own coordinates.
        Rect shown = new Rect(0, 0, line.getWidth(), line.getTotalPaddingTop() + line.getLayout().getHeight());
        assertTrue(line.getHeight() >= shown.height());
        // Converts shown into the player's coordinates so that it can be compared with the
        // player's bounds.
        player.offsetDescendantRectToMyCoords(line, shown);
        assertTrue(shown.toString(), new Rect(0, 0, player.getWidth(), player.getHeight()).contains(shown));
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("user.dir"), "target");
        // The result of mkdirs is ignored; it is false when the folder already exists.
        dir.mkdirs();
        try (FileOutputStream png = new FileOutputStream(new File(dir, "main-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        StringBuilder tree = new StringBuilder();
        dump(root, "", tree);
        try (FileWriter text = new FileWriter(new File(dir, "main-screen.txt"))) {
            text.write(tree.toString());
        }
    }
}
