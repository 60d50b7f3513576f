package jp.selvedex.mle.soundtune.playlist;

import java.util.ArrayList;

/**
 * Listener for selected ids and updates
 */
public interface SelectionListener {

    /**
     * Receives the ids the user selected.
     */
    void onIdsSelected(ArrayList<Integer> ids);

    void onUpdated();
}
