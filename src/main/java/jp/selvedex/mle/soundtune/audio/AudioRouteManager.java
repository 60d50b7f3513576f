package jp.selvedex.mle.soundtune.audio;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.service.SoundTuneClient;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;

/**
 * Audio Routing Management
 * <p>
 * Monitored the media routers and send an Internal Broadcast to the target event.
 * </p>
 *
 */
public final class AudioRouteManager {

    /**
     * Tag prefix shared by the audio classes so their log lines can be filtered together.
     */
    private static final String TAG = "ASP[" + AudioRouteManager.class.getSimpleName() + "]";

    /**
     * Event kinds carried in the route state broadcast; the enum value itself is put into the
     * intent as a serializable extra.
     */
    public enum RouteEvent {
        added, removed, selected, unselected, routeChanged
    }

    /**
     * Held weakly so this process-wide singleton never keeps the context alive; broadcasts are
     * skipped and logged once it is cleared.
     */
    private WeakReference<Context> contextRef;

    private MediaRouter mediaRouter;
    private MediaRouteSelector routeSelector;
    private AlertDialog routeDialog;

    /**
     * Defaults to off and an unknown USB mode, so no route counts as the ASP default until both
     * are set.
     */
    private boolean aspEnabled = false;
    private ConnectionType usbConnectionMode = ConnectionType.UNKNOWN;

    /**
     * Created eagerly, but unusable until init() has assigned the media router; calling other
     * methods first fails on a null router.
     */
    private static AudioRouteManager INSTANCE = new AudioRouteManager();

    /**
     * Keeps usbConnectionMode in step with the service whenever the connection mode broadcast
     * arrives.
     */
    private BroadcastReceiver usbStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            // Intents without an action are ignored rather than compared.
            if (action == null) {
                return;
            }

            if (action.equals("ACTION_ASP_USB_CONNECTION_MODE_UPDATED")) {
                SoundTuneClient controller = SoundTuneServiceClient.getInstance();
                // The service client may not be bound yet; the last known mode is kept in that
                // case.
                if (controller != null) {
                    usbConnectionMode = controller.getConnectionMode();
                }
            }
        }
    };

    /**
     * Every route event is forwarded as an internal broadcast, flagged with whether it concerns
     * the currently selected route.
     */
    private final MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);
            Logger2.debug(TAG, "onRouteAdded: route=" + route);
            // Adding, changing or removing a route makes the open dialog's list stale, so it is
            // closed; selection events leave it open.
            dismissRouteDialog();
            // The flag is false when either route is null and is otherwise decided by route ID,
            // not by object identity.
            sendRouteStateBroadcast(RouteEvent.added, isSameRoute(mediaRouter.getSelectedRoute(), route));
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteChanged(router, route);
            Logger2.debug(TAG, "onRouteChanged: route=" + route);
            dismissRouteDialog();
            sendRouteStateBroadcast(RouteEvent.routeChanged, isSameRoute(mediaRouter.getSelectedRoute(), route));
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteRemoved(router, route);
            Logger2.debug(TAG, "onRouteRemoved: route=" + route);
            dismissRouteDialog();
            sendRouteStateBroadcast(RouteEvent.removed, isSameRoute(mediaRouter.getSelectedRoute(), route));
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteSelected(router, route);
            Logger2.debug(TAG, "onRouteSelected: route=" + route);
            sendRouteStateBroadcast(RouteEvent.selected, isSameRoute(mediaRouter.getSelectedRoute(), route));
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteUnselected(router, route);
            Logger2.debug(TAG, "onRouteUnselected: route=" + route);
            sendRouteStateBroadcast(RouteEvent.unselected, isSameRoute(mediaRouter.getSelectedRoute(), route));
        }
    };

    /**
     * Dismiss the output audio selection dialog
     */
    private void dismissRouteDialog() {
        // Copied to a local so the null check and dismiss act on the same dialog even if the field
        // is reset meanwhile.
        Dialog dialog = routeDialog;
        if (dialog != null) {
            dialog.dismiss();
            // Cleared here as well as in the dismiss listener so the next showRouteDialog call
            // builds a fresh list.
            routeDialog = null;
        }
    }

    /**
     * Remove the media router callback
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            // Runs even if the superclass finalizer throws, so the router callback is always
            // detached.
            mediaRouter.removeCallback(routeCallback);
        }
    }

    /**
     * Check if the selected route is the ASP default route
     */
    public boolean isAspRouteSelected() {

        // Returns false before init-dependent state is read further when the router reports no
        // selected route.
        MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute();
        if (route == null) {
            return false;
        }

        return isDefaultAspRoute(aspEnabled, route, usbConnectionMode);
    }

    /**
     * Get the current class instance
     *
     * @return Current instance
     */
    public static AudioRouteManager getInstance() {
        return INSTANCE;
    }

    /**
     * Show the available audio output devices into AlertDialog
     *
     * @param context Current Context
     */
    public void showRouteDialog(@NonNull final Context context) {
        // Only one dialog at a time; a second call while one is showing does nothing.
        if (routeDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.alert_title_please_select_audio_output);

            final List<String> entries = new ArrayList<>();
            final List<MediaRouter.RouteInfo> routes = mediaRouter.getRoutes();
            // One-element array so the click listeners can update the chosen position from inside
            // anonymous classes.
            final int[] index = new int[]{0};
            final MediaRouter.RouteInfo[] otgRoute = new MediaRouter.RouteInfo[1];

            // In OTG mode only the selected route is listed, so the dialog holds exactly one entry
            // at position 0.
            if (usbConnectionMode == ConnectionType.OTG) {

                MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute();
                otgRoute[0] = route;

                // Under OTG this test ignores the route and returns aspEnabled, so the entry is
                // labelled by the ASP flag alone.
                if (isDefaultAspRoute(aspEnabled, route, usbConnectionMode)) {
                    entries.add(context.getString(R.string.asp_device_default_name));
                } else {
                    entries.add(route.getName());
                }

                if (route.isSelected()) {
                    index[0] = 0;
                }

            } else {
                // List positions match mediaRouter.getRoutes() one-to-one, which the OK handler
                // relies on.
                for (int i = 0; i < routes.size(); i++) {
                    MediaRouter.RouteInfo route = routes.get(i);

                    if (isDefaultAspRoute(aspEnabled, route, usbConnectionMode)) {
                        entries.add(context.getString(R.string.asp_device_default_name));
                    } else {
                        entries.add(route.getName());
                    }

                    // If several routes report selected, the last one wins; if none do, position 0
                    // is preselected.
                    if (route.isSelected()) {
                        index[0] = i;
                    }
                }
            }

            builder.setSingleChoiceItems(entries.toArray(new String[]{}), index[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only records the choice; nothing is applied until OK is pressed.
                    index[0] = which;
                }
            });

            builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {

                    int i = index[0];
                    // Outside OTG the route list is read again at confirm time, so the index is
                    // bounds-checked against the current list and silently dropped if it no longer
                    // fits.
                    List<MediaRouter.RouteInfo> _routes = otgRoute[0] != null
                            ? Collections.singletonList(otgRoute[0]) : mediaRouter.getRoutes();
                    if (i >= 0 && i < _routes.size()) {
                        MediaRouter.RouteInfo selected = _routes.get(i);
                        mediaRouter.selectRoute(selected);
                    }
                }
            });

            builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Do nothing
                }
            });

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Covers every way of closing (OK, cancel, back, outside touch), so a later
                    // call can show a new dialog.
                    routeDialog = null;
                }
            });

            routeDialog = builder.create();
            routeDialog.show();
        }
    }

    /**
     * Check if the current route is the ASP default
     * audio output device.
     *
     * @param aspEnabled     Is ASP app routed
     * @param route          MediaRouter.RouteInfo
     * @param connectionMode USB connection mode
     * @return Flag value if current audio route is ASP default
     */
    public static boolean isDefaultAspRoute(boolean aspEnabled, MediaRouter.RouteInfo route, ConnectionType connectionMode) {
        // In OTG mode the ASP flag alone decides, whatever the route is.
        if (connectionMode == ConnectionType.OTG) {
            return aspEnabled;
        }

        // Otherwise the route must also be the system default and the device speaker, and ASP must
        // be enabled.
        return aspEnabled && route.isDefault() && route.isDeviceSpeaker();
    }

    /**
     * Set the ASP flag; the route dialog is dismissed when the flag changes
     *
     * @param aspEnabled New flag value
     */
    public void setAspEnabled(boolean aspEnabled) {

        // The dialog's labels depend on this flag, so an open dialog is closed only when the value
        // actually changes.
        if (aspEnabled != this.aspEnabled) {
            dismissRouteDialog();
        }

        this.aspEnabled = aspEnabled;
    }

    /**
     * Set up the media router callback and the USB connection mode receiver
     *
     * @param app Application
     */
    public AudioRouteManager init(Application app) {
        // The application context is used so the router and receiver outlive any single activity.
        Context context = app.getApplicationContext();
        contextRef = new WeakReference<>(context);

        mediaRouter = MediaRouter.getInstance(context);
        routeSelector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
                .build();

        // Requests active discovery of live audio routes for as long as the callback stays
        // registered.
        mediaRouter.addCallback(routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_ASP_USB_CONNECTION_MODE_UPDATED");

        // From API level 34 an export flag is required when registering a runtime receiver; this
        // receiver is marked exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.registerReceiver(usbStateReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(usbStateReceiver, filter);
        }
        return this;
    }

    /**
     * Get the current audio routing device name
     *
     * @param ctx Context used to read the default device name
     * @return Name of the audio routing device that is currently selected
     */
    public String getCurrentRouteName(Context ctx) {
        // Returns null when no route is selected; callers must handle that.
        MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute();
        if (route == null) {
            return null;
        }

        if (isDefaultAspRoute(aspEnabled, route, usbConnectionMode)) {
            // The ASP default route is shown under the app's own device name rather than the
            // system route name.
            return ctx.getString(R.string.asp_device_default_name);
        }

        return route.getName();
    }

    /**
     * Check if two different MediaRouter.RouteInfo is equal to each other
     *
     * @param r1 MediaRouter.RouteInfo #1
     * @param r2 MediaRouter.RouteInfo #2
     * @return Flag value if the two objects are the same route information
     */
    private static boolean isSameRoute(MediaRouter.RouteInfo r1, MediaRouter.RouteInfo r2) {
        // Null on either side counts as different, so events with no selected route are never
        // flagged as current.
        if (r1 == null || r2 == null)
            return false;

        return r1.getId().equals(r2.getId());
    }

    /**
     * Send Broadcast for audio route state that has been changed
     *
     * @param eventType        Event Type
     * @param isCurrentUpdated Flag value if the current route information has been changed
     */
    private void sendRouteStateBroadcast(@NonNull RouteEvent eventType, boolean isCurrentUpdated) {
        Intent intent = new Intent();

        intent.setAction("ACTION_AUDIO_ROUTE_STATE_UPDATED");
        // Stored as a serializable enum even though the key name says int; receivers must read it
        // the same way.
        intent.putExtra("EXTRA_INT_AUDIO_ROUTE_EVENT_TYPE", eventType);
        intent.putExtra("EXTRA_BOOLEAN_AUDIO_ROUTE_CURRENT_ROUTE_UPDATED", isCurrentUpdated);

        sendBroadcast(intent);
    }

    /**
     * Send Broadcast Message to application internal
     *
     * @param intent Intent
     */
    private void sendBroadcast(@NonNull Intent intent) {
        Context context = contextRef.get();

        if (context != null) {
            // Limits delivery to this app's own package.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } else {
            Logger2.error(TAG, "_sendBroadcast() context is NULL");
        }
    }
}
