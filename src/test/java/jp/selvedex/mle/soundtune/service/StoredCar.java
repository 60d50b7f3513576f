/*
 * Saves one CarProfile as the store's only car and selects it, with the store's processor bank
 * always at position 0 of its bank list. reload then makes the store read it back from
 * preferences.
 */
package jp.selvedex.mle.soundtune.service;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;

/**
 * Test fixture: the service's store (package-private) holding one car, whose banks are the
 * processor's bank followed by the given ones, with the given bank current.
 */
public final class StoredCar {

    /**
     * Static helpers only.
     */
    private StoredCar() {
    }

    public static CarProfile install(Application app, List<Bank> banks, int currentIndex) {
        // init runs before getProcessorBank, so the store has the app context when it builds the
        // first bank.
        ServicePrefManager store = ServicePrefManager.getInstance().init(app);
        ArrayList<Bank> all = new ArrayList<>();
        all.add(store.getProcessorBank());
        all.addAll(banks);
        CarProfile car = new CarProfile();
        car.setBanks(all);
        // The index counts the processor bank: with two given banks, 0 selects the processor bank
        // and 1 selects the first given bank.
        car.setSelectedBankIndex(currentIndex);
        ArrayList<CarProfile> cars = new ArrayList<>();
        cars.add(car);
        store.setCars(cars);
        // Index 0, the single car just saved.
        store.setSelectedCarIndex(0);
        return car;
    }

    /** Reads the store back from the preferences, as the app's next start does, writing nothing meanwhile. */
    public static void reload() {
        ServicePrefManager store = ServicePrefManager.getInstance();
        store.unloaded = true;
        store.load();
    }
}
