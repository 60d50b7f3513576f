/*
 * Adds view binding, argument reading, an options menu and a builder on top of AccountFragment.
 * onCreate installs this fragment's own OnViewChangedNotifier, registers the fragment on it and
 * copies the "id" and "transitionNames" arguments into the inherited fields. onCreateView keeps
 * the root view. onViewCreated then fires the notifier, which calls onViewChanged to look up each
 * view by id, attach the click handlers and run setupViews. onDestroyView drops every view
 * reference so that none outlives its hierarchy.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AccountFragmentBuilder extends AccountFragment implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Backs internalFindViewById; it is null before onCreateView and after onDestroyView, so
     * lookups made then return null.
     */
    private View rootView;

    /**
     * Collects the listeners registered during onCreate and fires them from onViewCreated, once
     * the root view exists.
     */
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this notifier current means the registration in init lands on it; the previous
        // one is put back afterwards so other components keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        // Runs before super.onCreate so the argument fields and the options-menu flag are already
        // set when the superclass's onCreate runs.
        init(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
        // Without this flag the system never calls onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the account menu first so the superclass call sees its items already in the
        // menu.
        inflater.inflate(R.menu.account_setting, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_account_edit) {
            // Returning true consumes the event so the superclass handler never sees the edit
            // item.
            onEditNameClicked();
            return true;
        }
        // android.R.id.home is the toolbar's home/up button.
        if (itemId == android.R.id.home) {
            onHomeSelected();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass may supply its own view; only when it returns null is fragment_account
        // inflated, unattached, because the fragment manager adds it to the container.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_account, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Nulling the fields after super lets the destroyed views be freed while the fragment
        // itself stays on the back stack.
        super.onDestroyView();
        rootView = null;
        coordinatorLayout = null;
        appBarLayout = null;
        collapsingToolbarLayout = null;
        toolbar = null;
        toolbarText = null;
        headerImage = null;
        avatarImage = null;
        avatarText = null;
        faqButton = null;
        recyclerView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after rootView is set, so the lookups in onViewChanged can find the views.
        notifier.notifyViewChanged(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // With no view, every lookup in onViewChanged yields null, and those null results pass the
        // casts without error.
        if (rootView == null) {
            return null;
        }
        return (T) rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        coordinatorLayout = (CoordinatorLayout) hasViews.internalFindViewById(R.id.coordinatorLayout);
        appBarLayout = (AppBarLayout) hasViews.internalFindViewById(R.id.appBarLayout);
        collapsingToolbarLayout = (CollapsingToolbarLayout) hasViews.internalFindViewById(R.id.collapsingToolbarLayout);
        toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbar);
        toolbarText = (TextView) hasViews.internalFindViewById(R.id.toolbarText);
        headerImage = (ImageView) hasViews.internalFindViewById(R.id.headerImage);
        avatarImage = (ImageView) hasViews.internalFindViewById(R.id.avatarImage);
        avatarText = (TextView) hasViews.internalFindViewById(R.id.avatarText);
        faqButton = (Button) hasViews.internalFindViewById(R.id.faqButton);
        recyclerView = (RecyclerView) hasViews.internalFindViewById(R.id.recyclerView);
        // The store button is only wired for clicks, not kept in a field.
        View view_storeButton = hasViews.internalFindViewById(R.id.storeButton);
        // Null checks skip wiring when a layout lacks the avatar or store view.
        if (avatarImage!=null) {
            avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onEditClicked();
                }
            });
        }
        if (view_storeButton!=null) {
            view_storeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCarAudioClicked();
                }
            });
        }
        // Called last so setupViews sees every field already bound.
        setupViews();
    }

    /**
     * Missing keys leave the fields at their prior values; e.g. a Bundle holding only "id"=5 sets
     * settingProcessorId to 5 and leaves transitionNames untouched.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("id")) {
                settingProcessorId = args.getInt("id");
            }
            if (args.containsKey("transitionNames")) {
                transitionNames = args.getStringArray("transitionNames");
            }
        }
    }

    /**
     * One bean per class; putBean for a class already present replaces the earlier bean.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Returns null for a class that was never put.
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    /**
     * Each with... call writes into the args Bundle; e.g. builder().withId(3).build() makes
     * settingProcessorId 3 once onCreate reads the arguments.
     */
    public static class Builder extends FragmentBuilder<Builder, AccountFragment> {
        @Override
        public AccountFragment build() {
            AccountFragmentBuilder fragment = new AccountFragmentBuilder();
            // Arguments are attached here, before the fragment is added, because readArguments
            // consumes them in onCreate.
            fragment.setArguments(args);
            return fragment;
        }

        public Builder withId(int id) {
            args.putInt("id", id);
            return this;
        }

        public Builder withTransitionNames(String[] transitionNames) {
            args.putStringArray("transitionNames", transitionNames);
            return this;
        }
    }
}
