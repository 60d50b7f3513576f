/*
 * Runs the account screen: a collapsing app bar with a blurred header image and a circular avatar
 * drawn from an icon font glyph, the user name read from PrefManager, and a SettingsFragment
 * hosted as a child. Renaming goes through a text input dialog that targets this fragment. Its
 * reply returns through onActivityResult, is written to PrefManager and is shown. The collapsing
 * layout's scrims are taken off during view setup and put back by the app bar offset listener on
 * its first offset event. Both the host activity and the parent fragment must implement
 * LibraryBrowserListener, or attaching throws.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.transition.ChangeBounds;
import android.transition.TransitionSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.FirebaseApp;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.analytics.AnalyticsReporter;
import jp.selvedex.mle.soundtune.convert.ClickGuard;
import jp.selvedex.mle.soundtune.convert.CustomTabLauncher;
import jp.selvedex.mle.soundtune.convert.DrawableUtils;
import jp.selvedex.mle.soundtune.fonts.FontPaths;
import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.widget.AvatarDrawable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_account)
@OptionsMenu(R.menu.account_setting)
public class AccountFragment extends Fragment implements SettingsFragment.InteractionListener {

    /**
     * Up to three shared-element transition names, applied in order to the app bar, the avatar and
     * the header image in setupViews; extra names are ignored and missing ones leave the later
     * views unnamed.
     */
    @FragmentArg
    String[] transitionNames;

    @ViewById(R.id.coordinatorLayout)
    CoordinatorLayout coordinatorLayout;
    @ViewById(R.id.appBarLayout)
    AppBarLayout appBarLayout;
    @ViewById(R.id.collapsingToolbarLayout)
    CollapsingToolbarLayout collapsingToolbarLayout;
    @FragmentArg
    int settingProcessorId;
    @ViewById(R.id.toolbar)
    Toolbar toolbar;
    @ViewById(R.id.toolbarText)
    TextView toolbarText;

    @ViewById(R.id.recyclerView)
    RecyclerView recyclerView;

    @ViewById(R.id.headerImage)
    ImageView headerImage;
    @ViewById(R.id.avatarImage)
    ImageView avatarImage;

    @ViewById(R.id.avatarText)
    TextView avatarText;

    @ViewById(R.id.faqButton)
    Button faqButton;

    /**
     * Host activity listener, set in onAttach and cleared in onDetach; used for toolbar setup and
     * home navigation.
     */
    private LibraryBrowserListener transitionListener;
    private LibraryBrowserListener parentTransitionListener;

    // Request code of the user name input dialog.
    private static final int RESULT_SLOT_NAME = 1;
    /**
     * Scrims taken off the collapsing layout by setScrimState(false, ...), kept here so the same
     * drawables can be put back later.
     */
    private Drawable contentScrim;
    private Drawable statusBarScrim;
    /**
     * Fires on every app bar offset change but acts only while scrimsShown is false, so it
     * restores the scrims once and then does nothing until they are removed again.
     */
    private AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout
            .OnOffsetChangedListener()
    {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            if (!scrimsShown) {
                // Check boundary condition
                boolean scrimVisible = collapsingToolbarLayout.getHeight() + verticalOffset <
                        collapsingToolbarLayout.getScrimVisibleHeightTrigger();
                // The visible height is the layout height plus the negative offset. With height
                // 600, offset -450 and trigger 200, 150 < 200 gives true and the scrims come back
                // visible. At offset -100, 500 gives false and they are restored but hidden.
                setScrimState(true, scrimVisible);
            }
        }
    };
    /**
     * False from setExpanded(false) until the offset listener restores the scrims; it gates that
     * listener.
     */
    private boolean scrimsShown;

    private int state = 1;

    /**
     * Blurs the header image's current drawable with the radius from resources and swaps it in
     * only when the effect returns a drawable, then builds the circular glyph avatar and fills in
     * the user name.
     */
    private void setupAvatar() {

        final int avatarBlurRadius =
                DrawableUtils.getResourceFloat(getContext(), R.dimen.library_no_artwork_blur_radius);
        final Drawable backImage =
                DrawableUtils.applyEffectToDrawable(getContext(), headerImage.getDrawable(), avatarBlurRadius);
        if (backImage != null) {
            headerImage.setImageDrawable(backImage);
        }

        Typeface font = Typeface.createFromAsset(getContext().getAssets(), FontPaths.getFontPath());
        // From API level S the theme-aware getColor overload is used; older levels use the
        // single-argument form.
        int commonAccentColor = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
                getResources().getColor(R.color.colorAvatarBack, getContext().getTheme()) :
                getResources().getColor(R.color.colorAvatarBack);

        // Default glyph and color; both are replaced together when the project id check below does
        // not match the fixed string.
        String iconStr = "\ue919";
        int iconColor = Color.WHITE;
        try {
            if (!FirebaseApp.getInstance().getOptions().getProjectId().equals("YOUR_FIREBASE_PROJECT_ID")) {
                // Mark builds running against a different Firebase project.
                iconStr = "\ue95a";
                iconColor = Color.RED;
            }
        } catch (IllegalStateException ignore) {
            // Firebase is not initialized; keep the default icon.
        }

        AvatarDrawable avatarDrawable = new AvatarDrawable.IconDrawableBuilder(getContext())
                .text(iconStr)
                .solidColor(iconColor)
                .shape(AvatarDrawable.AvatarShape.CIRCLE)
                .color(commonAccentColor)
                .textSizeDp(24.0f)
                .typeface(font)
                .build3();

        avatarImage.setImageDrawable(avatarDrawable);

        updateTitle();
    }
    
    /**
     * Reads the name again from PrefManager instead of keeping a copy, so any stored change shows
     * up on the next call.
     */
    private void updateTitle() {
        // Show the stored user name.
        String title = PrefManager.getInstance().getUserName();
        avatarText.setText(title);
    }

    /**
     * The edit button and the edit menu item lead to the same dialog.
     */
    @Click(R.id.editButton)
    void onEditClicked() {
        onEditNameClicked();
    }

    @Click(R.id.OpenCarAudio)
    void onCarAudioClicked() {
        CustomTabLauncher.launchUrl(getContext(), Uri.parse(getString(R.string.url_car_audio_products__android)));
    }

    @OptionsItem(R.id.menu_account_edit)
    void onEditNameClicked() {
        AppDialogs.TextInputDialogFragment dialog = AppDialogs.TextInputDialogFragment.createUserNameInput(RESULT_SLOT_NAME, avatarText.getText().toString());
        // Making this fragment the target with RESULT_SLOT_NAME routes the dialog's reply to
        // onActivityResult below; the dialog is prefilled with the name currently shown.
        dialog.setTargetFragment(AccountFragment.this, RESULT_SLOT_NAME);
        dialog.show(getParentFragmentManager(), AppDialogs.TextInputDialogFragment.class.getName());
    }

    @OptionsItem({
            android.R.id.home,
    })
    void onHomeSelected() {
        // Home navigation is left to the host activity; with no listener, as after onDetach, the
        // press is ignored.
        if (transitionListener != null) {
            transitionListener.onNavigationRequested();
        }
    }

    /**
     * Called through SettingsFragment.InteractionListener; reloading keeps the shown name equal to
     * the stored one after a reset.
     */
    @Override
    public void onSettingsReset() {
        updateTitle();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Two levels of result are checked: the fragment result code here, then the dialog's own
        // "result" extra.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode != RESULT_SLOT_NAME) {
            return;
        }

        // A missing "result" extra reads as -2, which is not RESULT_OK, so it counts as a cancel;
        // only an OK reply with a non-null "text" extra is saved.
        int dialogResult = data.getIntExtra("result", -2);
        if (dialogResult != Activity.RESULT_OK) {
            // Canceled
            return;
        }
        String result = data.getStringExtra("text");

        if (result != null) {
            saveTitle(result);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching fails fast with a RuntimeException unless the context implements
        // LibraryBrowserListener; the same rule holds for the parent fragment below.
        if (context instanceof LibraryBrowserListener) {
            transitionListener = (LibraryBrowserListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IFragmentTransitionListener");
        }

        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof LibraryBrowserListener) {
            parentTransitionListener = (LibraryBrowserListener) parentFragment;
        } else {
            throw new RuntimeException(parentFragment.toString()
                    + " must implement IFragmentTransitionListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout listener removes itself after the first layout that follows, so it does not
        // keep firing on later layouts.
        super.onConfigurationChanged(newConfig);

        // Re-dispatch the app bar's dependent views once the next layout pass is done.
        coordinatorLayout.addOnLayoutChangeListener(layoutChangeListener);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared elements entering this fragment animate their bounds over 300 ms.
        ChangeBounds transition = new ChangeBounds();

        setSharedElementEnterTransition(new TransitionSet()
                .addTransition(transition)
                .setDuration(300));
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem edit = menu.findItem(R.id.menu_account_edit);
        int color = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
                getResources().getColor(R.color.colorAppForeground, getContext().getTheme()) :
                getResources().getColor(R.color.colorAppForeground);
        // findItem returns null when the inflated menu lacks the item, so the glyph icon in the
        // foreground color is set only when the item exists.
        if (edit != null) {
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), FontPaths.getFontPath());
            edit.setIcon(new AvatarDrawable.IconDrawableBuilder(getContext()).text("\ue91c").solidColor(color).textSizeDp(24.0f)
                    .typeface(font).build3());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The offset listener is taken off the old app bar here; setupViews adds it to the new one
        // when the next view is built.
        appBarLayout.removeOnOffsetChangedListener(offsetListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With both cleared, the fragment holds no reference to its host once detached, and
        // onHomeSelected then does nothing.
        transitionListener = null;
        parentTransitionListener = null;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Reported on every resume, not only on first display.
        AnalyticsReporter.getInstance().reportScreen(
                AnalyticsReporter.ScreenName.library_settings_root);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The child is looked up by its class-name tag and added only when absent, so after
        // recreation the restored child is reused instead of a second one being added to the
        // container.
        String tag = SettingsFragment.class.getName();
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);

        if (fragment == null) {
            fragment = new SettingsFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.preferenceFragment, fragment, tag)
                    .commit();
        }
    }

    @AfterViews
    void setupViews() {
        if (transitionListener != null) {
            transitionListener.configureToolbar(toolbar, null, true);
        }

        // Initialize default view.
        setExpanded(false);

        // Set transition names
        if (transitionNames != null) {
            View[] targets = new View[] {
                    appBarLayout,
                    avatarImage,
                    headerImage };
            // With two names only the app bar and the avatar get names; with four or more, the
            // extras are ignored.
            for (int i = 0; i < Math.min(transitionNames.length, targets.length); i++) {
                targets[i].setTransitionName(transitionNames[i]);
            }
        }

        setupAvatar();

        // Added after setExpanded(false) so the first offset event finds scrimsShown false and
        // restores the scrims removed above.
        appBarLayout.addOnOffsetChangedListener(offsetListener);

        faqButton.setOnClickListener(faqClickListener);
    }

    private ClickGuard.DebouncedClickListener faqClickListener = new ClickGuard.DebouncedClickListener() {
        @Override
        public void onViewClicked(View v) {
            CustomTabLauncher.launchUrl(getContext(), Uri.parse(getString(R.string.url_f_a_q__android)));
        }
    };

    /**
     * Persists the name to PrefManager and shows it at once, without rereading preferences.
     */
    private void saveTitle(String text) {
        PrefManager.getInstance().setUserName(text);
        avatarText.setText(text);
    }

    /**
     * Only false is passed in the shown code, which removes the scrims; the animate value is not
     * read on that branch.
     */
    private void setExpanded(boolean expanded) {
        setScrimState(expanded , false);
    }

    /**
     * Removing saves whatever scrims the layout holds at that moment, so removals and restores
     * must alternate for the kept drawables to stay the original ones.
     */
    private void setScrimState(boolean expanded, boolean animate) {
        // Remove the scrims (keeping them for later) or put them back and show them.
        if (!expanded) {
            contentScrim = collapsingToolbarLayout.getContentScrim();
            statusBarScrim = collapsingToolbarLayout.getStatusBarScrim();
            collapsingToolbarLayout.setContentScrim(null);
            collapsingToolbarLayout.setStatusBarScrim(null);
        } else {
            collapsingToolbarLayout.setContentScrim(contentScrim);
            collapsingToolbarLayout.setStatusBarScrim(statusBarScrim);
            // setScrimsShown takes (shown, animate), so the animate argument here decides whether
            // the scrims appear, and they change with no animation.
            collapsingToolbarLayout.setScrimsShown(animate, false);
        }
        scrimsShown = expanded;
    }

    /**
     * Added only by onConfigurationChanged, so v is always the coordinator it was added to, which
     * makes the cast hold.
     */
    View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Notify the app bar's dependents once, then detach.
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) v;
            coordinatorLayout.dispatchDependentViewsChanged(appBarLayout);

            v.removeOnLayoutChangeListener(this);
        }
    };
}
