/*
 * Drives a gear widget from six buttons. Start and stop switch its idle mode on and off. Lock-on
 * and shift both reset the state to Normal, then set or clear lock-on. Error and cancel switch the
 * state to Error and Warning. Each handler logs its own name through Logger2 before touching
 * gearView, so it relies on that view having been bound from scGearView.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import androidx.fragment.app.Fragment;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.widget.ScGearView;
import jp.selvedex.mle.soundtune.widget.ScGearView.GearState;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.playground_ui05)
public class GearControlFragment extends Fragment   {
    /**
     * Wraps the simple class name in brackets, giving ASP[GearControlFragment]. It is resolved
     * from GearControlFragment.class, so a subclass logs under this same tag.
     */
    private static final String logTag = "ASP[" + GearControlFragment.class.getSimpleName() + "]";

    @ViewById(R.id.scGearView)
    ScGearView gearView;

    @AfterViews
    void setupViews() {

    }

    @Click(R.id.start)
    void onStartClicked() {
        Logger2.log(logTag, "onStartButtonClicked()");
        gearView.setIdleEnabled(true);
    }

    @Click(R.id.stop)
    void onStopClicked() {
        Logger2.log(logTag, "onStopButtonClicked()");
        gearView.setIdleEnabled(false);
    }

    @Click(R.id.lock_on)
    void onLockOnClicked() {
        Logger2.log(logTag, "onLockOnButtonClicked()");
        // The state goes back to Normal before lock-on changes, so lock-on and shift both clear
        // any Error or Warning set earlier.
        gearView.setState(GearState.Normal);
        gearView.setLockon(true);
    }

    @Click(R.id.shift)
    void onShiftClicked() {
        Logger2.log(logTag, "onShiftButtonClicked()");
        gearView.setState(GearState.Normal);
        gearView.setLockon(false);
    }

    @Click(R.id.error)
    void onErrorClicked() {
        Logger2.log(logTag, "onErrorButtonClicked()");
        // Only the state changes here; lock-on keeps whatever value it had.
        gearView.setState(GearState.Error);
    }

    @Click(R.id.cancel)
    void onCancelClicked() {
        Logger2.log(logTag, "onCancelButtonClicked()");
        gearView.setState(GearState.Warning);
    }


}
