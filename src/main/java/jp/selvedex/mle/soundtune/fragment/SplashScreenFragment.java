/*
 * Shows a splash screen whose progress bar fills while a Timer ticks every 10 ms. Each tick is
 * posted to the main thread. When the tick count passes the limit, the timer stops and every
 * registered ViewUpdateListener is told the splash has finished. Pausing cancels the timer and
 * resuming starts a new one, continuing from the static count. After the views are bound, the
 * subtitle is hidden for an unknown connection and, for a Mazda unit, shows the manufacturer name
 * found through the connected sound processor's model.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.AbstractMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.convert.StringResolver;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog.DeqModel;
import jp.selvedex.mle.soundtune.model.Manufacturer;
import jp.selvedex.mle.soundtune.model.equalizer.SoundProcessor;
import jp.selvedex.mle.soundtune.service.SoundTuneClient;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Splash screen with a progress bar; for Mazda units it also shows the car
 * manufacturer.
 */
@EFragment(R.layout.fragment_splash_screen)
public class SplashScreenFragment extends Fragment{
    private static final String LOG_TAG = "SoundTune[" + SplashScreenFragment.class.getSimpleName() + "]";
    @ViewById(R.id.progressBarSplash)
    ProgressBar progressBar;
    @ViewById(R.id.textViewAsp)
    TextView subtitleText;
    /**
     * Static, so the count is shared by all instances and survives onPause/onResume; nothing shown
     * here resets it.
     */
    private static int elapsedTicks;

    /**
     * Duration to displays a splash screen.
     */
    private final int durationMillis = 200;
    /**
     * Bound to the main looper, so tickTask can touch the progress bar even though the Timer fires
     * on its own background thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Timer timer = null;

    /**
     * Keyed by each listener's hashCode, so listeners are kept in ascending hash order rather than
     * the order they were added.
     */
    private SparseArray<ViewUpdateListener> listeners = new SparseArray<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.log("SplashScreenFragment", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.log("SplashScreenFragment", "onDestroy");
        listeners.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling here stops ticks while the screen is not visible; the count is kept, so
        // onResume continues from where it stopped.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            elapsedTicks++;
            Logger2.log("SplashScreenFragment", "_currentTimeMilliSecond 2 = " + elapsedTicks);

            /** Countdown successfully finished */
            if (elapsedTicks > durationMillis) {
                // Tasks already posted may still run after the timer is cancelled, but timer is
                // then null, so notifyListeners runs at most once for each Timer.
                if (timer != null) {
                    timer.cancel();
                    timer = null;

                    notifyListeners();
                }
            } else {
                if (progressBar != null) {
                    progressBar.setProgress(elapsedTicks);
                }
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // The limit counts ticks, not time: with a 10 ms period the bar fills over about 200
        // ticks, and the count passes 200 on the 201st tick, roughly 2 s after a fresh start.
        progressBar.setMax(durationMillis);


        Logger2.log("SplashScreenFragment", "_currentTimeMilliSecond 1 = " + elapsedTicks + "timer = " + timer);

        // The null check stops a second Timer from starting if onResume runs again before onPause
        // has cancelled the first.
        if (timer == null) {
            timer = new Timer();
            // Delay 0 and period 10 ms: the first tick is posted at once, then one every 10 ms.
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    handler.post(tickTask);
                }
            }, 0, 10);
        }

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    public static SplashScreenFragment builder() {
        return SplashScreenFragment2.newBuilder().build();
    }


    @AfterViews
    void updateCarLabel(){
        SoundTuneClient soundTuneClient = SoundTuneServiceClient.getInstance();
        ConnectionType connectionType = soundTuneClient.getConnectionMode();
        // With no known connection there is no processor to look up, so the subtitle is hidden and
        // nothing more is done.
        if(connectionType == ConnectionType.UNKNOWN){
            subtitleText.setVisibility(View.GONE);
            return;
       }

        @Nullable
        Manufacturer searchedCarManufacturer = findCarModel(soundTuneClient.getSoundProcessor());
        // A null result leaves the subtitle's visibility as set in the layout; any manufacturer
        // other than MAZDA hides it.
        if (searchedCarManufacturer != null) {
            switch (searchedCarManufacturer) {
                case MAZDA:
                    subtitleText.setVisibility(View.VISIBLE);
                    String carManufacturer = StringResolver.resolve(getContext(), searchedCarManufacturer.getKey());
                    // The resolved manufacturer name is placed into the format string;
                    // Locale.ENGLISH keeps the formatting independent of the device locale.
                    String text = String.format(Locale.ENGLISH, getString(R.string.splash_featuring_car_manufacturer_title), carManufacturer);

                    subtitleText.setText(text);
                    break;
                default:
                    subtitleText.setVisibility(View.GONE);
                    break;
            }
        }
    }

    public SplashScreenFragment addListener(ViewUpdateListener viewUpdateListener) {
        // A listener with the same hashCode as one already added replaces it, so adding the same
        // listener twice keeps only one entry.
        listeners.put(viewUpdateListener.hashCode(), viewUpdateListener);
        return this;
    }

    /**
     * Notifies all registered listeners.
     */
    public void notifyListeners() {
        // Each listener gets onSplashScreenFinished when the countdown ends.
        int num = listeners.size();

        // Listeners are called in key order on the main thread.
        for (int i = 0; i < num; ++i) {
            listeners.valueAt(i).onSplashScreenFinished();
        }
    }


    /**
     * Processer から carManufacturer のエントリを検索する
     */
    @Nullable
    private Manufacturer findCarModel(@Nullable SoundProcessor processor) {
        // A null processor, a missing info map, or an entry that is not a Manufacturer each give
        // null.
        if (processor == null) {
            Logger2.error(LOG_TAG, "processor == null");
        } else {
            final String modelName = processor.getModelName();
            //prepare info for knowing model
            final DeqModel ideqModel = DeqModel.fromLabel(modelName);

            //Get Manufacturer
            final AbstractMap info = DeqModelCatalog.findModelInfo(ideqModel);
            if (info == null) {
                Logger2.log(LOG_TAG, "info == null");
            } else {
                Object _Manufacturer = info.get(DeqModelCatalog.carManufacturerKey);
                if (_Manufacturer instanceof Manufacturer) {
                    Manufacturer oemType = (Manufacturer) _Manufacturer;
                    return oemType;
                }
            }
        }
        return null;
    }

    /**
     * Called when the splash countdown has finished.
     */
    public interface ViewUpdateListener {
        void onSplashScreenFinished();
    }
}
