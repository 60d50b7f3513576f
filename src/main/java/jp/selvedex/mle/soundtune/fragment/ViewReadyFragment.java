/*
 * Notifies the host context, if it implements ViewReadyListener, each time this fragment's view is
 * created. The reference is taken in onAttach and dropped in onDetach, so a host without the
 * interface gets no callback.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class ViewReadyFragment extends Fragment {

    private ViewReadyListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ViewReadyListener) {
            listener = (ViewReadyListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface ViewReadyListener {
        void onViewReady();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super, so the host is notified only once the view is fully created.
        if (listener != null)
            listener.onViewReady();
    }
}
