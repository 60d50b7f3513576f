package jp.selvedex.mle.soundtune.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.fragment.AudioSettingsFragment_;
import jp.selvedex.mle.soundtune.fragment.LibraryFragment;
import jp.selvedex.mle.soundtune.fragment.LibraryTabFragment;
import jp.selvedex.mle.soundtune.fragment.MiniPlayerFragment;
import jp.selvedex.mle.soundtune.fragment.MiniPlayerFragment_;
import jp.selvedex.mle.soundtune.fragment.ProcessorFragment;
import jp.selvedex.mle.soundtune.fragment.ProcessorFragmentImpl;
import jp.selvedex.mle.soundtune.model.equalizer.EngineState;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;

/**
 * The main screen: the library, audio settings and route tabs in R.id.content, switched by the
 * bottom navigation (each tab's state is kept while another one shows), and the player in the
 * sliding panel.
 */
@SuppressLint("Registered")
public class MainActivity extends BaseActivity
        implements ProcessorFragment.ProcessorFragmentListener, MiniPlayerFragment.InteractionListener {

    Fragment.SavedState libraryState;
    Fragment.SavedState audioState;
    Fragment.SavedState routeState;
    MultiBandEq[] playbackModes;
    boolean fromFcm;

    SlidingUpPanelLayout slidingPanel;
    View contentView;
    BottomNavigationView bottomNavigation;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /** The views are bound: the tabs and the player panel are set up. */
    void registerStateReceiver() {
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                showTab(item.getItemId());
                return true;
            }
        });
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.content) == null) {
            showTab(bottomNavigation.getSelectedItemId());
        }
        if (fm.findFragmentById(R.id.playerPanel) == null) {
            fm.beginTransaction().replace(R.id.playerPanel, new MiniPlayerFragment_()).commit();
        }
    }

    private void showTab(int itemId) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment current = fm.findFragmentById(R.id.content);
        if (current != null) {
            Fragment.SavedState state = fm.saveFragmentInstanceState(current);
            if (current instanceof LibraryFragment) {
                libraryState = state;
            } else if (current instanceof ProcessorFragment) {
                routeState = state;
            } else {
                audioState = state;
            }
        }
        Fragment next;
        Fragment.SavedState state;
        if (itemId == R.id.navigation_audio_settings) {
            next = new AudioSettingsFragment_();
            state = audioState;
        } else if (itemId == R.id.navigation_route) {
            next = ProcessorFragmentImpl.builder().build();
            state = routeState;
        } else {
            next = new LibraryTabFragment();
            state = libraryState;
        }
        next.setInitialSavedState(state);
        fm.beginTransaction().replace(R.id.content, next).commit();
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content);
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            setPanelCollapsed(true);
        } else if (!(current instanceof LibraryFragment && ((LibraryFragment) current).handleBack(false))
                && !(current instanceof ProcessorFragment && ((ProcessorFragment) current).popRouteBackStack(false))) {
            super.onBackPressed();
        }
    }

    //region The player panel

    public boolean isPanelVisible() {
        return slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN;
    }

    public void addPanelSlideListener(SlidingUpPanelLayout.PanelSlideListener listener) {
        slidingPanel.addPanelSlideListener(listener);
    }

    public void removePanelSlideListener(SlidingUpPanelLayout.PanelSlideListener listener) {
        slidingPanel.removePanelSlideListener(listener);
    }

    public void setPanelCollapsed(boolean collapsed) {
        slidingPanel.setPanelState(collapsed ? SlidingUpPanelLayout.PanelState.COLLAPSED
                : SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /** The panel's state, for the player fragment. */
    @Override
    public SlidingUpPanelLayout.PanelState unregisterStateReceiver() {
        return slidingPanel.getPanelState();
    }

    @Override
    public EngineState handleDrivingState() {
        return aspSession.getDrivingState();
    }

    //endregion

    @Override
    public boolean tryPopRoute(boolean skipCurrent) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content);
        return current instanceof ProcessorFragment && ((ProcessorFragment) current).popRouteBackStack(skipCurrent);
    }
}
