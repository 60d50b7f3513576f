/*
 * Supplies the lifecycle wiring for AudioSettingsMenuFragment: view lookup, click handlers, menu
 * routing and argument reading. onCreate makes this fragment's own view-change notifier current
 * while init_ runs. init_ registers the fragment on that notifier, copies the "id" argument into
 * bankIndex and turns on the options menu. onCreateView keeps the root view, and onViewCreated
 * then fires the notifier so onViewChanged can bind the view fields, attach click handlers and
 * call initViews. onDestroyView clears those references, and the nested builder makes instances
 * with the "id" argument set.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AudioSettingsFragment2 extends AudioSettingsMenuFragment implements BeanHolder, HasViews, OnViewChangedListener
{
    /**
     * Collects the listeners registered in init_ and is fired from onViewCreated each time a view
     * hierarchy is created.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Per-fragment store keyed by class for getBean and putBean; a second putBean for the same
     * class replaces the earlier object.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    /**
     * Root view from onCreateView; it is null before that call and after onDestroyView, and
     * internalFindViewById relies on this to return null.
     */
    private View contentView_;

    /**
     * Must run while onViewChangedNotifier_ is the current notifier (see onCreate), so that the
     * registration lands on this fragment's notifier; savedInstanceState is not read.
     */
    private void init_(Bundle savedInstanceState)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
        this.setHasOptionsMenu(true);
    }

    public static AudioSettingsFragmentBuilder builder()
    {
        return new AudioSettingsFragmentBuilder();
    }

    /**
     * A null arguments bundle, or one without "id", leaves bankIndex at its current value.
     */
    private void readArguments()
    {
        Bundle args = getArguments();
        if (args != null && args.containsKey("id"))
        {
            bankIndex = args.getInt("id");
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        // Lookups before onCreateView or after onDestroyView yield null, so onViewChanged would
        // leave its fields null and skip their click listeners.
        if (contentView_ == null)
        {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        // Inflating before calling the superclass puts the audio_settings items into the menu
        // ahead of anything the superclass adds.
        menuInflater.inflate(R.menu.audio_settings, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the bank menu items and the share sheet are handled here; any other id goes to the
        // superclass.
        switch (item.getItemId())
        {
            case R.id.menu_switch_settings_bank:
            {
                openSettingsBank();
                return true;
            }
            case R.id.menu_sync_to_asp:
            {
                onSyncItemSelected();
                return true;
            }
            case R.id.menu_edit_bank_title:
            {
                onEditTitleSelected();
                return true;
            }
            case R.id.menu_share_settings:
            {
                onShareSelected();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs from onViewCreated through the notifier; each view that is not found stays null and
     * gets no click listener.
     */
    @Override
    public void onViewChanged(HasViews hasViews)
    {
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        titleText = hasViews.internalFindViewById(R.id.titleText);
        dateText = hasViews.internalFindViewById(R.id.dateText);
        aspButton = hasViews.internalFindViewById(R.id.aspButton);
        syncButton = hasViews.internalFindViewById(R.id.syncButton);
        syncStatus = hasViews.internalFindViewById(R.id.syncStatus);
        recyclerView = hasViews.internalFindViewById(R.id.recyclerView);
        saveButton = hasViews.internalFindViewById(R.id.saveButton);
        {
            View view = aspButton;
            if (view != null)
            {
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        onAspButtonClick();
                    }
                });
            }
        }
        {
            View view = syncButton;
            if (view != null)
            {
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        onSyncButtonClick();
                    }
                });
            }
        }
        {
            View view = saveButton;
            if (view != null)
            {
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        onSaveButtonClick();
                    }
                });
            }
        }
        // Called last, so initViews sees all eight fields bound and the click listeners attached.
        initViews();
    }

    @Override
    public <T> T getBean(Class<T> beanClass)
    {
        // Unchecked cast; it returns null when nothing was stored for the class.
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean)
    {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // replaceNotifier hands back the notifier that was current. Registrations made in init_
        // and in super.onCreate therefore go to this fragment's notifier, and the previous one is
        // restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null)
        {
            // Passing false for attachToRoot leaves attaching the view to the container to the
            // fragment framework.
            contentView_ = (View) inflater.inflate(R.layout.fragment_audio_settings_menu, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the superclass has handled the new view, which triggers onViewChanged on
        // this fragment.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Dropping the references keeps the destroyed hierarchy from being held;
        // internalFindViewById returns null until the next onCreateView.
        contentView_ = null;
        toolbar = null;
        titleText = null;
        dateText = null;
        aspButton = null;
        syncButton = null;
        syncStatus = null;
        recyclerView = null;
        saveButton = null;
    }

    /**
     * build is declared to return AudioSettingsMenuFragment, but the object it returns is always
     * an AudioSettingsFragment2; args is the bundle kept by FragmentBuilder.
     */
    public static class AudioSettingsFragmentBuilder extends FragmentBuilder<AudioSettingsFragmentBuilder, AudioSettingsMenuFragment>
    {


        @Override
        public AudioSettingsMenuFragment build()
        {
            AudioSettingsFragment2 fragment_ = new AudioSettingsFragment2();
            fragment_.setArguments(args);
            return fragment_;
        }

        public AudioSettingsFragmentBuilder withId(int id)
        {
            // Uses the same "id" key that readArguments reads into bankIndex.
            args.putInt("id", id);
            return this;
        }

    }
}
