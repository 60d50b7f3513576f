/*
 * Tracks the phone's call state and rebroadcasts each change inside the app. When the receiver
 * fires, it registers a call-state listener with TelephonyManager: a TelephonyCallback on API 31
 * and up, or a PhoneStateListener below that. Both listener classes compare the new state with the
 * static latestCallState and store it. For idle, ringing or off-hook they then send a
 * package-scoped broadcast carrying a CallState extra. updateLatestCallState sets that same field
 * by querying TelephonyManager directly, and getLatestCallState reads it.
 */
package jp.selvedex.mle.soundtune.sys;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

/**
 * {@code PhoneCallReceiver} is a BroadcastReceiver class to listen phone call status changed event.
 */
public class PhoneCallReceiver extends BroadcastReceiver {
    private static final String TAG = "SoundTune[" + PhoneCallReceiver.class.getSimpleName() + "]";
    /**
     * Shared by both listener classes and updateLatestCallState. Because it starts at idle, a
     * first report of idle after startup is not broadcast.
     */
    private static int latestCallState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * Phone call state
     */
    public enum CallState {
        idle,
        ringing,
        offHook
    }

    /**
     * Checks {@code callState}'s value for Ringing or Off Hook.
     *
     * @return a boolean value to indicate whether the call state is Ringing or Off Hook
     */
    public static boolean isCallActive(int callState) {
        // Ringing counts as active, so an incoming call that has not yet been answered already
        // returns true; idle and any other value return false.
        return callState == TelephonyManager.CALL_STATE_RINGING || callState == TelephonyManager.CALL_STATE_OFFHOOK;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.logDebug(TAG, "onReceive");

        try {
            final TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // S is API 31, the level from which the TelephonyCallback path is taken instead of
            // PhoneStateListener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                final CallStateCallback callStateCallback = new CallStateCallback(context);
                // The callback is delivered on the main thread through the context's main
                // executor.
                telephonyManager.registerTelephonyCallback(context.getMainExecutor(),
                        callStateCallback);
            } else {
                //noinspection deprecation
                telephonyManager.listen(new LegacyCallStateListener(context),
                        PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception e) {
            // Any failure, such as a null TelephonyManager, is caught and logged at error level,
            // which Logger2 writes even when debug logging is off.
            Logger2.logError(TAG, ":" + e);
        }
    }

    public static class LegacyCallStateListener extends PhoneStateListener {

        private final String TAG = "SoundTune[" + LegacyCallStateListener.class.getSimpleName() + "]";
        /**
         * Held weakly, so the listener does not keep the context from being collected; once the
         * reference is cleared, state changes are ignored.
         */
        private WeakReference<Context> contextRef;

        public LegacyCallStateListener(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Repeated reports of the same state are dropped; for example, two RINGING reports in
            // a row produce one broadcast.
            if (latestCallState != state) {
                final Intent phoneStateChangedIntent = new Intent(
                        "jp.selvedex.mle.soundtune.sys.action.ACTION_PHONE_CALL_STATE_CHANGED");
                final Context context = contextRef.get();
                // Returning before latestCallState is set leaves the change unrecorded, so a later
                // report of the same state is still treated as new.
                if (context == null) {
                    return;
                }

                // The state is stored before the switch, so a value outside the three cases is
                // remembered but not broadcast.
                latestCallState = state;
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        Log.d(TAG, "TelephonyManager.CALL_STATE_IDLE");

                        // The extra holds the CallState enum, which travels as a Serializable, so
                        // receivers must read it with getSerializableExtra.
                        phoneStateChangedIntent.putExtra("EXTRA_INT_EXTRA_INT_PHONE_CALL_STATE",
                                CallState.idle);
                        broadcastCallState(context, phoneStateChangedIntent);
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        Log.d(TAG, "TelephonyManager.CALL_STATE_RINGING");

                        phoneStateChangedIntent.putExtra("EXTRA_INT_EXTRA_INT_PHONE_CALL_STATE",
                                CallState.ringing);
                        broadcastCallState(context, phoneStateChangedIntent);
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Log.d(TAG, "TelephonyManager.CALL_STATE_OFFHOOK");

                        phoneStateChangedIntent.putExtra("EXTRA_INT_EXTRA_INT_PHONE_CALL_STATE",
                                CallState.offHook);
                        broadcastCallState(context, phoneStateChangedIntent);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    public static int getLatestCallState() {
        return PhoneCallReceiver.latestCallState;
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    public static class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        private final String TAG = "SoundTune[" + LegacyCallStateListener.class.getSimpleName() + "]";
        private WeakReference<Context> contextRef;

        public CallStateCallback(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void onCallStateChanged(int state) {
            // Follows the same compare, record and broadcast steps as LegacyCallStateListener, so
            // both paths update the one shared latestCallState and send identical intents.
            if (latestCallState != state) {
                final Intent phoneStateChangedIntent = new Intent(
                        "jp.selvedex.mle.soundtune.sys.action.ACTION_PHONE_CALL_STATE_CHANGED");
                final Context context = contextRef.get();
                if (context == null) {
                    return;
                }

                latestCallState = state;
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        Log.d(TAG, "TelephonyManager.CALL_STATE_IDLE");

                        phoneStateChangedIntent.putExtra("EXTRA_INT_EXTRA_INT_PHONE_CALL_STATE",
                                CallState.idle);
                        broadcastCallState(context, phoneStateChangedIntent);
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        Log.d(TAG, "TelephonyManager.CALL_STATE_RINGING");

                        phoneStateChangedIntent.putExtra("EXTRA_INT_EXTRA_INT_PHONE_CALL_STATE",
                                CallState.ringing);
                        broadcastCallState(context, phoneStateChangedIntent);
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Log.d(TAG, "TelephonyManager.CALL_STATE_OFFHOOK");

                        phoneStateChangedIntent.putExtra("EXTRA_INT_EXTRA_INT_PHONE_CALL_STATE",
                                CallState.offHook);
                        broadcastCallState(context, phoneStateChangedIntent);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    private static void broadcastCallState(@NonNull Context context, @NonNull Intent intent) {
        // Limits delivery to receivers in this app's own package, so other apps do not receive the
        // call-state broadcast.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @SuppressWarnings("deprecation")
    public static void updateLatestCallState(Context context) {
        final TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // On API 31 and up, the call-state query runs only with READ_PHONE_STATE granted; without
        // it, the field keeps its previous value rather than being reset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            final int permissionGranted =
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
            if (permissionGranted == PackageManager.PERMISSION_GRANTED) {
                latestCallState = telephonyManager.getCallStateForSubscription();
            }
        } else {
            // Below API 31 the call state is read directly, with no permission check first.
            latestCallState = telephonyManager.getCallState();
        }

        Logger2.logDebug(TAG, "updateLatestPhoneCallState: _latestPhoneCallState -> " + latestCallState);
    }

}
