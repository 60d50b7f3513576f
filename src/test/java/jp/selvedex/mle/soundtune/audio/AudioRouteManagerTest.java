/*
 * Opens MainActivity_, switches the bottom navigation to the route tab, and finds the child
 * fragment tagged "route" inside the fragment that holds R.id.content. A Bluetooth route added
 * through the shadow of the framework MediaRouter becomes the androidx MediaRouter's selected
 * route, and its name must appear on standAloneAspButton. Clicking usbText2 opens an AlertDialog
 * listing getRoutes() in the same order; picking the default route and confirming must select it
 * and rename the button.
 */
package jp.selvedex.mle.soundtune.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.MainActivity;
import jp.selvedex.mle.soundtune.activity.MainActivity_;

/**
 * The output chooser as the route tab of the main screen shows it: the router's outputs are
 * listed, and the one chosen becomes the output that the tab names.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRouteManagerTest {

    @Test
    public void theRouteTabsChooserListsTheOutputsAndTheChosenOneIsSelectedAndNamed() {
        MainActivity main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_route);
        // Lets the fragment change made by the navigation commit before the fragments are looked
        // up.
        ShadowLooper.idleMainLooper();
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.content);
        View route = tab.getChildFragmentManager().findFragmentByTag("route").getView();
        // A headset comes: the system switches to it, and the tab names it.
        shadowOf((android.media.MediaRouter) main.getSystemService(Context.MEDIA_ROUTER_SERVICE)).addBluetoothRoute();
        // Lets the route change reach the tab before its label is read.
        ShadowLooper.idleMainLooper();
        MediaRouter router = MediaRouter.getInstance(main);
        String headset = router.getSelectedRoute().getName();
        assertEquals(headset, ((TextView) route.findViewById(R.id.standAloneAspButton)).getText().toString());

        route.findViewById(R.id.usbText2).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        ListView list = chooser.getListView();
        List<MediaRouter.RouteInfo> routes = router.getRoutes();
        assertEquals(routes.size(), list.getCount());
        // Dialog positions are compared with indexOf on getRoutes(), so the checks hold whatever
        // order the router lists its routes in.
        int speaker = routes.indexOf(router.getDefaultRoute());
        assertEquals(routes.indexOf(router.getSelectedRoute()), list.getCheckedItemPosition());
        assertEquals(router.getDefaultRoute().getName(), list.getItemAtPosition(speaker).toString());

        // Position and id are both the default route's index. The choice is confirmed with the
        // positive button, and idling lets the router's callback update the label.
        list.performItemClick(list.getChildAt(speaker), speaker, speaker);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(router.getDefaultRoute().isSelected());
        assertEquals(router.getDefaultRoute().getName(),
                ((TextView) route.findViewById(R.id.standAloneAspButton)).getText().toString());
    }
}
