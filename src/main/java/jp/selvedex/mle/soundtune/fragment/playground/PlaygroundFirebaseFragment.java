/*
 * Test screen that lists two entries; tapping one builds Bundles of fixed test keys and values and
 * shows a short toast naming the position. The host activity, stored in onAttach, sets the toolbar
 * title and handles Up navigation. initViews runs after listView is bound and fills it through an
 * ArrayAdapter.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.convert.ToastUtils;
import jp.selvedex.mle.soundtune.fragment.LibraryBrowserListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.playground_firebase1)
public class PlaygroundFirebaseFragment extends Fragment {

    @ViewById(R.id.listView)
    ListView listView;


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

        // Cleared so later toolbar and Up handling skip the host.
        listener = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Enables options callbacks for the Up item. Returning null leaves inflation to the
        // subclass.
        setHasOptionsMenu(true);

        return null;

    }

    @AfterViews
    void initViews() {

        String title = "Firebase test1";
        if(listener != null) {
            // Passes null as the toolbar, so which toolbar shows the title is left to the
            // listener.
            listener.configureToolbar(null, title, true);
        }

        // Rows use the platform's one-line layout simple_list_item_1. The adapter starts empty and
        // is filled with two strings, so positions 0 and 1 are the only rows.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);

        adapter.add("send event_android0");
        adapter.add("send event_android1");

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 builds both Bundles and position 1 only the second. Any other
                // position builds nothing but still shows the toast.
                switch (position) {
                    case 0:
                        buildStringDoubleBundle();
                        buildLongStringBundle();
                        break;

                    case 1:
                        buildLongStringBundle();
                        break;

                    default:
                        break;

                }

                // Example: tapping the second row shows "test 1 done.".
                String message = "test " + position + " done.";
                ToastUtils.showToast(getContext(), message, Toast.LENGTH_SHORT);
            }
        });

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

    /**
     * Puts a String under key_test0_0 and a double under key_test0_1 into a new Bundle created on
     * each call.
     */
    private void buildStringDoubleBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("key_test0_0", "text_test0_param0");
        bundle.putDouble("key_test0_1", 123.456d);
    }

    /**
     * Puts a long under key_test1_0 and a String under key_test1_1 into a new Bundle created on
     * each call.
     */
    private void buildLongStringBundle() {
        Bundle bundle = new Bundle();
        bundle.putLong("key_test1_0", 7890);
        bundle.putString("key_test1_1", "text_test1_1");
    }



}
