/*
 * Hosts the sound processor's main tab as a child back stack of pages inside R.id.content. When
 * its view is first set up it shows the route page; onPrimaryAction pushes the tuning guide page,
 * and onTuningRequested asks the hosting activity, which must implement ProcessorFragmentListener,
 * to pop back before opening either the tuning screen or car creation for the current car.
 * popRouteBackStack lets callers unwind the child stack. The listener is set in onAttach and
 * cleared in onDetach.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.CarCreatingActivity_;
import jp.selvedex.mle.soundtune.activity.SoundProcessorTuningActivity_;
import jp.selvedex.mle.soundtune.analytics.AnalyticsReporter;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.service.SoundTuneClient;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

/**
 * サウンドプロセッサのmainタブ
 */
@EFragment(R.layout.fragment_processor)
public class ProcessorFragment extends ViewReadyFragment
        implements AudioRouteFragment.ChildInteractionListener,
        RouteGuideFragment.ChildInteractionListener {


    private SoundTuneClient soundProcessorService;
    private ProcessorFragmentListener listener;

    /**
     * Maps a page's title string id to the tag used for its transaction and back-stack entry;
     * popRouteBackStack relies on the "route" tag.
     */
    private static final Map<Integer, String> fragmentTags = new HashMap<Integer, String>(){
        {
            put(R.string.view_title_route, "route");
            put(R.string.view_title_select_car_brand, "guide");
        }
    };

    @AfterViews
    void showDefaultPage(){
        // With an empty child back stack the route page becomes the first entry; when the stack
        // already holds entries, no second route page is pushed.
        if(getChildFragmentManager().getBackStackEntryCount() <= 0){
            showPage(R.string.view_title_route);
        }
    }

    //region constructor

    public ProcessorFragment() {
        // A retained instance keeps its fields across a configuration change of the activity.
        setRetainInstance(true);
    }

    public interface ProcessorFragmentListener {
        boolean tryPopRoute(boolean skipCurrent);
    }

    //endregion


    private void openTuning() {
        // Stops at the first missing condition: no listener, a refused pop, or no current car. A
        // complete car opens the tuning activity; any other car goes to car creation.
        if (listener == null) {
            return;
        }
        if (!listener.tryPopRoute(true)) {
            return;
        }
        final CarProfile targetCar = soundProcessorService.getCurrentCar();
        if(targetCar == null){
            return;
        }

        if (CarProfile.isComplete(targetCar)) {
            //显示turning面板
            startActivity(new Intent(getContext(), SoundProcessorTuningActivity_.class));
        }
        else {
            //显示car setup面板
            openCarCreation();
        }
    }

    //region Implementation for the child interaction listeners

    @Override
    public void onPrimaryAction() {
        //Move to tuning guide page
        showPage(R.string.view_title_select_car_brand);
    }

    @Override
    public void onTuningRequested() {
        openTuning();
    }

    public void openCarCreation() {
        // Does nothing without a current car, the same guard openTuning applies.
        if(soundProcessorService.getCurrentCar() == null){
            return;
        }

        //Create new one
        Intent intent = new Intent(getActivity(), CarCreatingActivity_.class);
        intent.putExtra("CreateMode", 1); //CREATE MODE
        startActivity(intent);
    }
    //endregion

    //region Interaction

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        //Setup sound processor
        soundProcessorService = SoundTuneServiceClient.getInstance();

        if (context instanceof ProcessorFragmentListener) {
            listener = (ProcessorFragmentListener) context;
        } else {
            // Attaching to a context that lacks ProcessorFragmentListener fails at once rather
            // than later in openTuning.
            throw new RuntimeException(context.toString() + " must implement InteractionListener");
        }
    }
    //endregion

    //region Life Cycle

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    @Override
    public void onResume() {
        super.onResume();

        //Report Screen View
        AnalyticsReporter.getInstance().reportScreen(AnalyticsReporter.ScreenName.processor_root);
    }

    //endregion

    private void showPage(int stringResourceId){
        // Ids with no tag in fragmentTags are ignored.
        if(!fragmentTags.containsKey(stringResourceId)){
            return;
        }

        // Only the route page may be shown while not resumed
        if(!isResumed() && stringResourceId != R.string.view_title_route){
            // The route page is the one showDefaultPage adds during view setup, before the
            // fragment is resumed; any other page is refused at that point.
            return;
        }

        FragmentManager manager = getChildFragmentManager();
        String tag = fragmentTags.get(stringResourceId);

        Fragment newFragment = null;
        // The switch mirrors fragmentTags, and each call builds a fresh page instead of reusing
        // one already on the stack.
        switch(stringResourceId){
            case R.string.view_title_route:
                newFragment = RouteFragment.builder().build();
                break;
            case R.string.view_title_select_car_brand:
                newFragment = TuningRouteGuideFragment.builder().build();
                break;
            default:
                return;
        }

        // Create new fragment and transaction
        FragmentTransaction transaction = manager.beginTransaction();

        //Specify Animation
        if(stringResourceId != R.string.view_title_route){
            //Slide into left column
            transaction.setCustomAnimations(R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_left,
                    R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_right);
        }

        // Replace outlet (R.id.content) with this fragment
        // and add the transaction to the back stack
        transaction.replace(R.id.content, newFragment, tag)
                .addToBackStack(tag).
                commit();
    }

    /**
     * Returns whether a pop was made, except that a fragment that is not resumed pops nothing and
     * still returns true. Popping needs at least two entries: with [route, guide], skipCurrent
     * pops down to the route entry and keeps it (flag 0 leaves the named entry in place),
     * otherwise only guide is popped; with [route] alone nothing changes and false comes back.
     */
    public boolean popRouteBackStack(boolean skipCurrent) {
        if(!this.isResumed()) {
            return true;
        }

        FragmentManager manager = getChildFragmentManager();
        boolean result = manager.getBackStackEntryCount() > 1;
        if(result){
            if(skipCurrent){
                //Pop back stack to first page
                manager.popBackStack("route", 0);
            }
            else{
                manager.popBackStack();
            }
        }

        return result;
    }
}
