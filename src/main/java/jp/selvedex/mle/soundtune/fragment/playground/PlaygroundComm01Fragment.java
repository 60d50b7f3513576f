/*
 * Test screen that sets both the toolbar title and a text view to a fixed string and sends the
 * toolbar Up item to the host's navigation callback. The host activity, stored in onAttach,
 * handles both the toolbar setup and the navigation. initViews runs after a subclass has bound
 * nameText.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.fragment.LibraryBrowserListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.playground_comm01)
public class PlaygroundComm01Fragment extends Fragment {

    @ViewById(R.id.nameText)
    TextView nameText;

    // アクティビティトランジションリスナー
    LibraryBrowserListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attachment fails with a RuntimeException unless the activity implements
        // LibraryBrowserListener.
        if (context instanceof LibraryBrowserListener) {
            listener = (LibraryBrowserListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement IFragmentTransitionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so toolbar and Up handling are skipped once detached.
        listener = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Enables options-menu callbacks for the Up item. Returning null leaves inflation to the
        // subclass.
        setHasOptionsMenu(true);

        return null;

    }

    @AfterViews
    void initViews() {

        String title = "Comm test1";
        if(listener != null) {
            // Passes null as the toolbar, so which toolbar gets the title is left to the listener.
            listener.configureToolbar(null, title, true);
        }

        // nameText must be bound by now; the subclass binds it from the layout just before calling
        // this.
        nameText.setText(title);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Consumed only for the home item while attached; other items go to the default handling.
        if (id == android.R.id.home) {
            if (listener != null) {
                listener.onNavigationRequested();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
