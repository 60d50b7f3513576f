/*
 * Hosts a stack of child fragments in R.id.content for the music library screens. tagsByTitle maps
 * a title string resource id, or 0 for an artist's album list, to the tag that also names the
 * back-stack entry. openFragment turns a title id into a concrete fragment, carries over
 * shared-element transition names and animations, and replaces the content while pushing that tag.
 * onItemClick maps browser clicks to titles, showDefaultTab pushes the "menu" root when the stack
 * is empty, and handleBack pops entries, giving playground screens the first chance to pop their
 * own nested stacks.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.fragment.playground.PlaygroundFragment;
import jp.selvedex.mle.soundtune.fragment.playground.PlaygroundFragmentBinding;
import jp.selvedex.mle.soundtune.fragment.playground.PlaygroundMenuFragment;
import jp.selvedex.mle.soundtune.fragment.playground.PlaygroundMenuFragmentBinder;
import jp.selvedex.mle.soundtune.model.equalizer.TuningPreset;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_library)
public class LibraryFragment
extends ViewReadyFragment
implements LibraryBrowserListener
{
    /**
     * Only keys in this map can be opened; each value is used both as the fragment tag and as the
     * back-stack entry name, so "menu" here must match the name handleBack pops to.
     */
    private static final Map<Integer,String> tagsByTitle = new HashMap<Integer,String>()
    {
        {
            put(R.string.tab_title_library, "menu");
            put(R.string.library_albums, "album");
            put(R.string.library_artists, "artist");
            put(R.string.library_playlists, "playlist");
            put(R.string.library_songs, "song");
            put(0, "artist/album");
            put(R.string.view_title_album, "album/detail");
            put(R.string.view_title_playlist, "playlist/detail");
            put(R.string.view_title_account, "account");
            put(R.string.library_menu_tester, "Tester Menu");
            put(R.string.library_menu_playground, "Development");
            put(R.string.view_title_sound_effects, "effects");
            put(R.string.view_title_boost, "boost");
            put(R.string.view_title_makeup_e_q, "makeup");
        }
    };

    // Constructor
    // <editor-fold defaultstate="collapsed">
    
    
    public LibraryFragment()
    {
        // Keeps this instance, and its child back stack, across configuration changes.
        setRetainInstance(true);
    }
    
    
    // </editor-fold>
    
    
    // Fragment Lifecycle
    // <editor-fold defaultstate="collapsed">
    
    
    @AfterViews
    void showDefaultTab()
    {
        FragmentManager fm = getChildFragmentManager();
        
        // The check stops a second root from being pushed when views are rebuilt while the
        // retained back stack is still present.
        if (fm.getBackStackEntryCount() <= 0)
        {
            openTab(R.string.tab_title_library);
        }
    }
    
    
    // </editor-fold>
    
    
    // Navigation
    // <editor-fold defaultstate="collapsed">
    

    public boolean handleBack(boolean toRoot)
    {
        // While not resumed the back press is reported as handled but nothing is popped, so no
        // fragment transaction runs after state may have been saved.
        if (!isResumed())
        {
            return true;
        }
        
        FragmentManager fm = getChildFragmentManager();
        
        // With only the root entry (or none) left, false lets the caller handle back itself.
        if (fm.getBackStackEntryCount() <= 1)
        {
            return false;
        }

        Fragment fragment;
        if (toRoot)
        {
            // Flag 0 pops every entry above the one named "menu" and keeps that root entry.
            fm.popBackStack("menu", 0);
        }
        else
        {
            boolean handled = false;
            fragment = fm.findFragmentById(R.id.content);
            // Playground screens manage a nested stack; only if they report nothing popped is an
            // entry of this stack removed.
            if (fragment instanceof PlaygroundMenuFragment)
            {
                handled = ((PlaygroundMenuFragment)fragment).popChildBackStack();
            }
            else if (fragment instanceof PlaygroundFragment)
            {
                handled = ((PlaygroundFragment)fragment).popChildFragment();
            }
            
            if (!handled)
            {
                fm.popBackStack();
            }
        }

        return true;
    }


    // </editor-fold>

    
    // Fragment Methods
    // <editor-fold defaultstate="collapsed">
    
    
    @Override
    public void onItemClick(int item, long id, String idstr, View[] sharedElems)
    {
        // Example: tapping an artist with id 42 calls openTabWithId(0, 42), which opens a browser
        // for key 0 (tag "artist/album") with content id 42; tapping an album there arrives with
        // item 0 and opens album detail.
        switch (item)
        {
            case R.string.library_artists:
                openTabWithId(0, id);
                break;
            case 0:
            case R.string.library_albums:
                openFragment(R.string.view_title_album, id, sharedElems, "");
                break;
            case R.string.library_playlists:
                // Only playlists pass idstr on, where it becomes the detail fragment's playlist
                // file path.
                openFragment(R.string.view_title_playlist, id, sharedElems, idstr);
                break;
            case R.string.tab_title_library:
                // menu entries carry the target title resource as their id
                openFragment((int)id, 0, sharedElems, "");
                break;

            default:
                break;
        }
    }

    
    @Override
    public void onNavigationRequested()
    {
    }

    
    @Override
    public void configureToolbar(Toolbar toolbar, String itemName, boolean isExpanded)
    {

    }

    
    /**
     * Builds and pushes the fragment for a title resource id; ids missing from tagsByTitle, or
     * without a case in the switch below, push nothing.
     */
    private void openFragment(int item, long id, View[] sharedElems, String idstr)
    {
        if (!tagsByTitle.containsKey(item))
        {
            return;
        }
        
        // Only the root menu may be pushed when not resumed, which lets showDefaultTab push it
        // from @AfterViews before the fragment resumes.
        if (!isResumed() && item != R.string.tab_title_library)
        {
            return;
        }
        
        FragmentManager fm = getChildFragmentManager();
        
        Fragment fragment;
        String tag = tagsByTitle.get(item);
        int anim1 = 0, anim2 = 0, anim3 = 0, anim4 = 0;
        String[] sharedTransNames = null;
        
        // Transition names are collected for the detail and account builders; sharedTransNames
        // stays null when there are no shared elements.
        if (sharedElems != null)
        {
            sharedTransNames = new String[sharedElems.length];
            for (int i = 0; i < sharedElems.length; i++)
            {
                sharedTransNames[i] = sharedElems[i].getTransitionName();
            }
        }

        
        switch (item)
        {
            case R.string.tab_title_library:
                fragment = LibraryMenuFragmentImpl.builder().setId(item).build();
                break;
            case R.string.library_albums:
            case R.string.library_artists:
            case R.string.library_playlists:
            case R.string.library_songs:
            case 0:
                fragment = LibraryBrowserFragment2.scheduleRefresh()
                    .withId(item)
                    .withContentId(id)
                    .withTitle(tag)
                    .build();
                break;
            case R.string.view_title_album:
            case R.string.view_title_playlist:
                fragment = LibraryDetailFragment2.builder()
                    .setId(item)
                    .setContentId(id)
                    .setTitle(tag)
                    .setTransitionNames(sharedTransNames)
                    .setPlayListFilePath(idstr)
                    .build();
                break;
            case R.string.view_title_account:
                fragment = AccountFragmentBuilder.builder()
                        .withId(item)
                        .withTransitionNames(sharedTransNames)
                        .build();
                break;
    
            case R.string.library_menu_tester:
                fragment = new PlaygroundFragmentBinding();
                break;
            case R.string.library_menu_playground:
                fragment = new PlaygroundMenuFragmentBinder();
                break;
            case R.string.view_title_sound_effects:
                fragment = SoundEffectsFragmentGenerated.builder().build();
                break;
            case R.string.view_title_boost:
                fragment = BoostFragmentViews.builder().build();
                break;
            case R.string.view_title_makeup_e_q:
                fragment = AudioEqFragment.builder().withEqType(TuningPreset.PresetType.MAKEUP_CUSTOM).build();
                break;
            case R.string.library_menu_pmg_player:
                return;
    
            default:
                return;
        }
        
        FragmentTransaction ft = fm.beginTransaction();
        
        if (sharedElems != null)
        {
            for (View elem : sharedElems)
            {
                ft.addSharedElement(elem, elem.getTransitionName());
            }
        }
        
        // The root menu keeps all four animations at 0 (none); the account screen fades, while
        // every other screen slides in from the right and slides back out to the right on pop.
        if (item != R.string.tab_title_library)
        {
            if (item == R.string.view_title_account)
            {
                anim1 = android.R.anim.fade_in;
                anim2 = android.R.anim.fade_out;
                anim3 = android.R.anim.fade_in;
                anim4 = android.R.anim.fade_out;
            }
            else
            {
                anim1 = R.anim.fragment_slide_in_right;
                anim2 = R.anim.fragment_slide_out_left;
                anim3 = R.anim.fragment_slide_in_left;
                anim4 = R.anim.fragment_slide_out_right;
            }
        }
        
        // addToBackStack(tag) names the entry with the same tag, which is what
        // popBackStack("menu", 0) looks up; commit is asynchronous, so the new fragment is not in
        // place when this method returns.
        ft.setCustomAnimations(anim1, anim2, anim3, anim4)
            .replace(R.id.content, fragment, tag)
            .addToBackStack(tag)
            .commit();
    }

    
    private void openTab(int item)
    {
        // Tabs open without a content id, shared elements or playlist path.
        this.openFragment(item, 0, null, "");
    }
    
    
    private void openTabWithId(int item, long id)
    {
        this.openFragment(item, id, null, "");
    }


    // </editor-fold>
    
    
}
