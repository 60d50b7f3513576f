/*
 * Subclass of SpeakerSettingsFragment that does its lifecycle wiring. onCreate makes its own
 * notifier current while init_ registers the fragment and copies the "id" and "transitionName"
 * arguments. onCreateView keeps the root view, inflating fragment_audio_settings_speaker when the
 * superclass returns none. onViewCreated fires onViewChanged, which binds the seven view fields,
 * hooks up tipsButton and editButton, then calls setupViews. The home menu item goes to
 * onHomeSelected, onDestroyView drops the view references, and the builder fills in the arguments.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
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

public final class SpeakerSettingsTipsFragment extends SpeakerSettingsFragment implements BeanHolder, HasViews, OnViewChangedListener
{
    /**
     * Collects the listeners registered in init_ and is fired from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Per-fragment store for getBean and putBean; a repeated putBean for the same class overwrites
     * the earlier entry.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    /**
     * Null before onCreateView and after onDestroyView; during that time internalFindViewById
     * returns null.
     */
    private View contentView_;

    /**
     * Has to run while onViewChangedNotifier_ is current, so the registration goes to this
     * fragment's notifier.
     */
    private void init_(Bundle savedInstanceState)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
    }

    public static SpeakerSettingsTipsFragmentBuilder builder()
    {
        return new SpeakerSettingsTipsFragmentBuilder();
    }

    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        if (contentView_ == null)
        {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the home item is handled here, and it is consumed by returning true; every other id
        // goes to the superclass.
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                onHomeSelected(item);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * tipsButton and editButton have no fields, so they are looked up locally and only get
     * listeners when found.
     */
    @Override
    public void onViewChanged(HasViews hasViews)
    {
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        frontLeftLevel = hasViews.internalFindViewById(R.id.frontLeftLevel);
        frontRightLevel = hasViews.internalFindViewById(R.id.frontRightLevel);
        rearLeftLevel = hasViews.internalFindViewById(R.id.rearLeftLevel);
        rearRightLevel = hasViews.internalFindViewById(R.id.rearRightLevel);
        subWooferLevel = hasViews.internalFindViewById(R.id.subWooferLevel);
        carView = hasViews.internalFindViewById(R.id.carView);
        {
            View view = hasViews.internalFindViewById(R.id.tipsButton);
            View view_ = hasViews.internalFindViewById(R.id.editButton);
            if (view != null)
            {
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        onTipsClick();
                    }
                });
            }
            if (view_ != null)
            {
                view_.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        openSpeakerSettings();
                    }
                });
            }
        }
        // Runs last, because setupViews reads carView and the level views bound above.
        setupViews();
    }

    @Override
    public <T> T getBean(Class<T> beanClass)
    {
        // Unchecked cast; it returns null when no bean was stored for the class.
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean)
    {
        beans_.put(beanClass, bean);
    }

    /**
     * Each key is copied only when present, so a missing key leaves its field unchanged.
     */
    private void readArguments()
    {
        Bundle args = getArguments();
        if (args != null)
        {
            if (args.containsKey("id"))
            {
                id = args.getInt("id");
            }
            if (args.containsKey("transitionName"))
            {
                transitionName = args.getString("transitionName");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The previous notifier is restored after super.onCreate, so only registrations made
        // during these calls reach this fragment's notifier.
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
            // attachToRoot is false because the fragment framework attaches the returned view
            // itself.
            contentView_ = inflater.inflate(R.layout.fragment_audio_settings_speaker, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Fired after the superclass handles the view; this triggers onViewChanged and, through
        // it, setupViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clearing the fields keeps the destroyed views from being held until the next
        // onCreateView.
        contentView_ = null;
        toolbar = null;
        frontLeftLevel = null;
        frontRightLevel = null;
        rearLeftLevel = null;
        rearRightLevel = null;
        subWooferLevel = null;
        carView = null;
    }

    /**
     * build is typed as SpeakerSettingsFragment, but the object it returns is always a
     * SpeakerSettingsTipsFragment with the collected args.
     */
    public static class SpeakerSettingsTipsFragmentBuilder extends FragmentBuilder<SpeakerSettingsTipsFragmentBuilder, SpeakerSettingsFragment>
    {
        @Override
        public SpeakerSettingsFragment build()
        {
            SpeakerSettingsFragment fragment = new SpeakerSettingsTipsFragment();
            fragment.setArguments(args);
            return fragment;
        }

        public SpeakerSettingsTipsFragmentBuilder withId(int id)
        {
            args.putInt("id", id);
            return this;
        }

        public SpeakerSettingsTipsFragmentBuilder withTransitionName(String transitionName)
        {
            // Stored under the key readArguments reads; setupViews later gives the value to
            // carView.
            args.putString("transitionName", transitionName);
            return this;
        }
    }
}
