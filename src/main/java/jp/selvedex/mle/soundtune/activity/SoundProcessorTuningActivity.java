/*
 * Puts the profile fragment into the layout's container once the views are bound, building its car
 * by writing the session's car to a parcel and reading it back.
 */
package jp.selvedex.mle.soundtune.activity;

import android.annotation.SuppressLint;
import android.os.Parcel;

import androidx.fragment.app.FragmentManager;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.fragment.CarProfileFragment;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

/**
 * Tuning for the car the processor is set to, opened from the route tab once that car is complete:
 * its profile, edited on a copy and written back on register. Closing the profile closes this
 * screen. The generated subclass is the one launched.
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_car_creating)
public class SoundProcessorTuningActivity extends BaseActivity {

    /**
     * The profile screen of the current car is the root of this activity (list type 3). After
     * re-creation the fragment manager has restored it already.
     */
    @AfterViews
    void showCurrentCar() {
        // Set on every view setup, also after re-creation, and always before the fragment below is
        // created.
        CarListArguments.listType = 3;

        FragmentManager fm = getSupportFragmentManager();
        CarProfile car = aspSession.getCurrentCar();
        // Without a current car nothing is added and the container stays empty.
        if (car != null && fm.findFragmentById(R.id.CarCreatingActivity) == null) {
            fm.beginTransaction()
                    .replace(R.id.CarCreatingActivity, CarProfileFragment.newInstance(copyOf(car), null))
                    .commit();
        }
    }

    /** Edits stay on the copy until the profile screen writes them back. */
    private static CarProfile copyOf(CarProfile car) {
        Parcel parcel = Parcel.obtain();
        try {
            car.writeToParcel(parcel, 0);
            // Writing leaves the position at the end of the data; reading without rewinding would
            // start past it.
            parcel.setDataPosition(0);
            return CarProfile.CREATOR.createFromParcel(parcel);
        } finally {
            // In finally, so the parcel goes back to the pool even when reading throws.
            parcel.recycle();
        }
    }
}
