/*
 * Hosts the car creation flow in one container. The subclass injects the CreateMode extra, sets
 * the layout and then calls showFirstPage, which publishes the mode through CarListArguments and
 * places the first page if the container is empty. While the screen is started, connection
 * broadcasts make the processor choice page reload.
 */
package jp.selvedex.mle.soundtune.activity;

import android.annotation.SuppressLint;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.fragment.CarRegisterFragment;
import jp.selvedex.mle.soundtune.fragment.WelcomeFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

/**
 * Creating a car setting: the screens (welcome, setting type, preset lists, car profile) take
 * turns in R.id.CarCreatingActivity, each pushing the next. The generated subclass is the one
 * launched.
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_car_creating)
public class CarCreatingActivity extends BaseActivity {

    /**
     * How the screen was opened; 1 (create mode, from the route tab) starts at the welcome page,
     * any other mode at the choice of processor. The car profile screen reads it back through
     * CarListArguments.listType.
     */
    @Extra("CreateMode")
    int createMode;

    /**
     * Shows the first page once the container exists; after re-creation the fragment manager has
     * restored the pages already.
     */
    @AfterViews
    void showFirstPage() {
        // Static, so it is set on every creation, re-creation included; the screen opened last
        // decides the value.
        CarListArguments.listType = createMode;

        FragmentManager fm = getSupportFragmentManager();
        // After re-creation the manager has already put the restored page back, and adding another
        // page would stack a second one.
        if (fm.findFragmentById(R.id.CarCreatingActivity) == null) {
            // Without the extra createMode stays at 0, which takes the processor choice path.
            Fragment first = (createMode == 1) ? WelcomeFragment.newInstance() : CarRegisterFragment.newInstance();
            fm.beginTransaction().replace(R.id.CarCreatingActivity, first).commit();
        }
    }

    /**
     * Which processor is connected decides whether the Mazda choice is offered, so the choice page
     * is refreshed when the connection changes.
     */
    @Override
    protected void onBroadcastReceived(String action, int attribute) {
        // The attribute is ignored; only the two connection actions refresh anything.
        if ("ACTION_ASP_CONNECTION_STATUS_UPDATED".equals(action)
                || "ACTION_ASP_USB_CONNECTION_MODE_UPDATED".equals(action)) {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.CarCreatingActivity);
            if (current instanceof CarRegisterFragment) {
                ((CarRegisterFragment) current).reload();
            }
        }
    }
}
