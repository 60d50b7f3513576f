/*
 * Playground screen that lists each critical AppErrorCode in a spinner and shows the matching
 * error dialog through DialogManager when one is selected. The host, captured in onAttach and
 * cleared in onDetach, sets the toolbar title to "Error" and handles the home button.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.dialog.DialogManager;
import jp.selvedex.mle.soundtune.fragment.LibraryBrowserListener;
import jp.selvedex.mle.soundtune.model.AppErrorCode;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.playground_region)
public class PlaygroundRegionFragment extends Fragment {
	public static final String TAG = "ASP[" + PlaygroundRegionFragment.class.getSimpleName() + "]";
	@ViewById(R.id.spinner)
	public Spinner spinner;

	/**
	 * Host activity; null outside the attach-to-detach span, so each use checks it first.
	 */
	LibraryBrowserListener host;

	@AfterViews
	public void populateSpinner(){
		// populate spinner by critical errors
		if(host != null) {
			host.configureToolbar(null, "Error", false);
		}

		// Only codes whose isCritical is true, in enum order; the adapter is built from this same
		// list, so spinner positions index straight into it.
		List<AppErrorCode> items = new ArrayList<>();
		for (AppErrorCode errorCode : AppErrorCode.values()) {
			if(errorCode.isCritical()) {
				items.add(errorCode);
			}
		}
		ArrayAdapter<AppErrorCode> adapter
				= new ArrayAdapter<>(getContext(), R.layout.playground_spinner_item, items);
		adapter.setDropDownViewResource(R.layout.playground_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id) {
				// position indexes items because the adapter and this list are the same data.
				DialogManager.INSTANCE.showError(getActivity(), items.get(position));
			}

			@Override
			public void onNothingSelected( AdapterView<?> parent) {
				// do nothing
			}
		});
	}

	@Override
	public void onAttach( Context context )
	{
		super.onAttach(context);
		if( context instanceof LibraryBrowserListener )
		{
			host = (LibraryBrowserListener) context;
		}
		else
		{
			// Attaching to a host that lacks LibraryBrowserListener fails right away.
			throw new RuntimeException(context.toString()
					+ " must implement IFragmentTransitionListener");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		host = null;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Home is handled only while a host is attached; otherwise the default handling runs.
		if( item.getItemId() == android.R.id.home )
		{
			if(host != null)
			{
				host.onNavigationRequested();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
