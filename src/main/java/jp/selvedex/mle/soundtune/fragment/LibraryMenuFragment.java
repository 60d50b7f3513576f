/*
 * Shows the library root screen: a collapsing app bar with a blurred header image and an avatar,
 * over a RecyclerView of menu rows from LibraryMenuAdapter. LibraryMenuFragmentImpl looks up the
 * views and then calls setupViews. onAttach requires the host context to implement
 * InteractionListener and the parent fragment to implement LibraryBrowserListener. Clicks on menu
 * rows, on the avatar and on the settings menu item go to those listeners with this fragment's
 * position as the id. Scrims are taken off at setup and restored on the first app bar offset
 * change.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.FirebaseApp;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.analytics.AnalyticsReporter;
import jp.selvedex.mle.soundtune.convert.ClickGuard;
import jp.selvedex.mle.soundtune.convert.DrawableUtils;
import jp.selvedex.mle.soundtune.fonts.FontPaths;
import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.widget.AvatarDrawable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_library_menu)
@OptionsMenu(R.menu.library_menu)
public class LibraryMenuFragment extends Fragment {

    /**
     * openSettings asks this first with true; a false answer stops the settings transition.
     */
    public interface InteractionListener extends LibraryBrowserListener {
        boolean tryPopRoute(boolean withPop);
    }

    /**
     * Filled from the "id" argument by LibraryMenuFragmentImpl, 0 when absent; sent as the id of
     * every forwarded click.
     */
    @FragmentArg
    int position;
    /**
     * Nothing in this class changes it, so setupViews always picks the linear layout manager.
     */
    private int spanCount = 1;

    @ViewById(R.id.coordinatorLayout)
    CoordinatorLayout coordinatorLayout;

    @ViewById(R.id.appBarLayout)
    AppBarLayout appBarLayout;

    @ViewById(R.id.collapsingToolbarLayout)
    CollapsingToolbarLayout collapsingToolbarLayout;

    @ViewById(R.id.toolbar)
    Toolbar toolbar;

    @ViewById(R.id.headerImage)
    ImageView headerImage;

    @ViewById(R.id.avatarImage)
    ImageView avatarImage;

    @ViewById(R.id.avatarText)
    TextView avatarText;

    @ViewById(R.id.recyclerView)
    RecyclerView recyclerView;

    private InteractionListener interactionListener;
    private LibraryBrowserListener transitionListener;
    /**
     * Set by applyScrim; once true, offsetListener stops acting.
     */
    private boolean scrimsShown;
    /**
     * Holds the scrims removed by applyScrim(false) so that applyScrim(true) can put them back;
     * null until the first removal.
     */
    private Drawable contentScrim;
    private Drawable statusBarScrim;

    /**
     * Handed to the adapter; the first two callbacks do nothing. A click goes to the parent
     * fragment first and then to the host, each with position as the id in place of the adapter's
     * 0.
     */
    private LibraryBrowserListener forwardingListener = new LibraryBrowserListener() {
        @Override
        public void configureToolbar(Toolbar toolbar, String title, boolean backButton) { /*NOP*/ }

        @Override
        public void onNavigationRequested() { /*NOP*/ }

        @Override
        public void onItemClick(int id, long type, String path, @Nullable View[] sharedViews) {
            if (transitionListener != null)
                transitionListener.onItemClick(position, type, path, sharedViews);
            if (interactionListener != null)
                interactionListener.onItemClick(position, type, path, sharedViews);
        }
    };

    private AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout layout, int verticalOffset) {
            if (!scrimsShown) {
                // The first offset change always restores the saved scrims, and the comparison
                // only decides whether they start shown. For example, height 600 plus offset -450
                // gives 150, below a trigger of 200, so they start shown. After this scrimsShown
                // is true and later offsets do nothing here.
                applyScrim(true,
                        collapsingToolbarLayout.getHeight() + verticalOffset < collapsingToolbarLayout.getScrimVisibleHeightTrigger());
            }
        }
    };

    @AfterViews
    void setupViews() {
        if (interactionListener != null) {
            // No title and no back button for the root screen.
            interactionListener.configureToolbar(toolbar, null, false);
        }

        // Must run before offsetListener is added at the end of setup, so the scrims are already
        // saved when the first offset change restores them.
        setScrimEnabled(false);
        setTransitionNames();

        // The field is declared as RecyclerView, so this is false only when the view was not
        // found, and then the list setup is skipped.
        if (recyclerView instanceof RecyclerView) {
            final Context context = recyclerView.getContext();
            if (spanCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
            }
            // Entries are filtered as in MenuItemList, so the playground and tester rows appear
            // only when PresetTables.autoApply is set.
            LibraryMenuAdapter.MenuItemList listItems = new LibraryMenuAdapter.MenuItemList(getContext());
            // The adapter gets forwardingListener, not the host, so row clicks carry this
            // fragment's position.
            recyclerView.setAdapter(new LibraryMenuAdapter(listItems.items, forwardingListener));
        }

        applyAvatar();

        // Removed again in onDestroyView.
        appBarLayout.addOnOffsetChangedListener(offsetListener);

        /* Add settings handler to the avatar. */
        avatarImage.setOnClickListener(avatarClickListener);
    }

    /**
     * Blurs the header artwork, then draws the avatar as an icon character on a circle. Both the
     * character and its colour switch when a default FirebaseApp exists whose project id differs
     * from the placeholder literal. Without a default app, getInstance throws
     * IllegalStateException and the defaults stay.
     */
    private void applyAvatar() {
        /* Blur the gradient artwork in case of no content artwork. */
        final int radius = DrawableUtils.getResourceFloat(getContext(), R.dimen.library_no_artwork_blur_radius);
        final Drawable background = DrawableUtils.applyEffectToDrawable(getContext(), headerImage.getDrawable(), radius);
        // A null result keeps the header's original drawable.
        if (background != null) {
            headerImage.setImageDrawable(background);
        }
        String icon = "\ue919";
        int color = getColorCompat(R.color.colorAppForeground);
        try {
            FirebaseApp fa = FirebaseApp.getInstance();
            if (!fa.getOptions().getProjectId().equals("YOUR_FIREBASE_PROJECT_ID")) {
                icon = "\ue95a";
                color = Color.RED;
            }
        } catch (IllegalStateException ignored) { }

        // The same asset font is loaded again for the settings menu icon.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), FontPaths.getFontPath());
        final AvatarDrawable avatarDrawable = new AvatarDrawable.IconDrawableBuilder(getContext())
                .text(icon)
                .solidColor(color)
                .shape(AvatarDrawable.AvatarShape.CIRCLE)
                .color(getColorCompat(R.color.colorAvatarBack))
                .textSizeDp(24.0F)
                .typeface(typeface).build3();
        avatarImage.setImageDrawable(avatarDrawable);
        // The user name shown under the avatar is read once per setup, not refreshed later.
        avatarText.setText(PrefManager.getInstance().getUserName());
    }

    /**
     * Debounced so that repeated taps do not start the settings transition more than once.
     */
    private ClickGuard.DebouncedClickListener avatarClickListener = new ClickGuard.DebouncedClickListener() {
        @Override
        public void onViewClicked(View v) {
            openSettings();
        }
    };

    /**
     * These names are what the receiver of openSettings' shared views matches on. They are set at
     * setup and again before each transition.
     */
    private void setTransitionNames() {
        appBarLayout.setTransitionName("appBar");
        avatarImage.setTransitionName("avatarImage");
        headerImage.setTransitionName("headerImage");
    }

    /**
     * On S and later the colour is resolved against the fragment's theme; below that, the
     * single-argument form is used.
     */
    private int getColorCompat(int id) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? getResources().getColor(id, getContext().getTheme())
                : getResources().getColor(id);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement InteractionListener fails here with a RuntimeException,
        // at attach time.
        if (context instanceof InteractionListener) {
            this.interactionListener = (InteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement InteractionListener");
        }

        // The parent fragment is required too; it receives forwarded clicks before the host does.
        Fragment parent = getParentFragment();
        if (parent instanceof LibraryBrowserListener) {
            transitionListener = (LibraryBrowserListener) parent;
        } else {
            throw new RuntimeException(parent.toString()
                    + " must implement IFragmentTransitionListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Waits for the coordinator's next layout after the change, then layoutChangeListener asks
        // it to update views that depend on the app bar.
        coordinatorLayout.addOnLayoutChangeListener(layoutChangeListener);
    }

    View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
            ((CoordinatorLayout) v).dispatchDependentViewsChanged(appBarLayout);
            // Removed after one call, so each configuration change triggers exactly one dispatch.
            v.removeOnLayoutChangeListener(this);
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // The menu is inflated before this runs; if the settings item is absent, no icon is set.
        final MenuItem settings = menu.findItem(R.id.menu_library_settings);
        final int colorID = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? getResources().getColor(R.color.colorAppForeground, getContext().getTheme())
                : getResources().getColor(R.color.colorAppForeground);
        if (settings != null) {
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), FontPaths.getFontPath());
            settings.setIcon(new AvatarDrawable.IconDrawableBuilder(getContext())
                    .text("\ue924")
                    .solidColor(colorID)
                    .textSizeDp(24.0F)
                    .typeface(typeface)
                    .build3());
        }
    }

    /* unsubscribe from view */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs before LibraryMenuFragmentImpl clears its view fields, so appBarLayout and
        // avatarImage are still set here.
        appBarLayout.removeOnOffsetChangedListener(offsetListener);
        avatarImage.setOnClickListener(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that openSettings and forwarded clicks skip the calls once the fragment is
        // detached.
        interactionListener = null;
        transitionListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reported on every resume, so returning to this screen counts again.
        AnalyticsReporter.getInstance().reportScreen(AnalyticsReporter.ScreenName.library_root);
    }

    /* Open settings page by action bar */
    @OptionsItem(R.id.menu_library_settings)
    void onSettingsClicked() {
        openSettings();
    }

    /* Open settings page */
    void openSettings() {
        // With no host listener, the transition goes ahead; with one, it goes ahead only if
        // tryPopRoute returns true.
        if (interactionListener != null && !interactionListener.tryPopRoute(true))
            return;
        if (transitionListener != null) {
            setTransitionNames();
            // The order is app bar, avatar, header, matching the names set just before.
            View[] sharedViews = new View[] { appBarLayout, avatarImage, headerImage };
            // The settings row is sent as the account title resource id.
            transitionListener.onItemClick(position, R.string.view_title_account, "", sharedViews);
        }
    }

    /**
     * Only used with false at setup, where it saves and removes the scrims without animation.
     */
    private void setScrimEnabled(boolean enabled) {
        applyScrim(enabled, false);
    }

    /**
     * Hiding saves the current scrims before clearing them. Showing puts back whatever was saved,
     * and animate is passed as the shown state with no animation. Either way the result is
     * recorded in scrimsShown.
     */
    private void applyScrim(boolean show, boolean animate) {
        if (!show) {
            contentScrim = collapsingToolbarLayout.getContentScrim();
            statusBarScrim = collapsingToolbarLayout.getStatusBarScrim();
            collapsingToolbarLayout.setContentScrim(null);
            collapsingToolbarLayout.setStatusBarScrim(null);
        } else {
            collapsingToolbarLayout.setContentScrim(contentScrim);
            collapsingToolbarLayout.setStatusBarScrim(statusBarScrim);
            collapsingToolbarLayout.setScrimsShown(animate, false);
        }
        scrimsShown = show;
    }
}
