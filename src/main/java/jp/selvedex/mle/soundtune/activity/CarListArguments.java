/*
 * Static hand-over between the car creation screens, plus a factory for a blank car preset to the
 * processors of one tuning standard.
 */
package jp.selvedex.mle.soundtune.activity;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;

/**
 * What the car creation screens hand on: how CarCreatingActivity was opened, and the new car a
 * setting type starts from.
 */
public final class CarListArguments {

    /**
     * The "CreateMode" extra CarCreatingActivity was opened with, read by the car profile screen:
     * 1 registers and opens the car's banks, 2 closes back to the list, 3 closes the activity.
     */
    public static int listType;

    private CarListArguments() {
    }

    /**
     * A blank car for the processors a setting type stands for: the setting type is the label of
     * the add-car button, the Mazda one for the processors of the Mazda standard, the other for
     * those of the standard one.
     */
    public static CarProfile createCarProfile(int settingTypeId) {
        CarProfile car = new CarProfile();
        // Any id other than the Mazda label, 0 included, maps to the standard one.
        DeqModelCatalog.TuningStandard standard =
                (settingTypeId == R.string.add_new_car_button__d_e_q1000_a_m_z)
                        ? DeqModelCatalog.TuningStandard.FOR_MAZDA : DeqModelCatalog.TuningStandard.STANDARD;
        // Walks every model in declaration order; given the Mazda label, only the models whose
        // standard is FOR_MAZDA are added, so the car lists exactly that set.
        for (DeqModelCatalog.DeqModel model : DeqModelCatalog.DeqModel.values()) {
            if (DeqModelCatalog.getTuningStandard(model) == standard) {
                car.getSupportedProcessors().add(model);
            }
        }
        // If no model has the chosen standard, the car comes back with an empty processor list.
        return car;
    }
}
