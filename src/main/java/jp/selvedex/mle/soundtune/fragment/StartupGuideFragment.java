/*
 * Shows the startup guide as four swipeable pages in a ViewPager2, where the adapter creates one
 * StartupGuidePageFragment per position from title and body resource IDs. Page changes go to the
 * host context when it implements GuidePageListener, always as (current index, 0, item count minus
 * one). A one-shot global layout listener reports the starting page once the pager has laid out,
 * and moveBy lets the host step pages within bounds.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.content.Context;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment( R.layout.fragment_startup_guide )
public class StartupGuideFragment extends Fragment {
    /**
     * The first and last indices let the host enable or disable its back and next controls.
     */
    public interface GuidePageListener {
        void onPageChanged(int currentPageIndex, int firstPageIndex, int lastPageIndex);
    }

    /**
     * Holds string resource IDs, not text, so each page resolves its own localized strings.
     */
    public static class GuidePage {
        private int titleResId;
        private int bodyResId;

        GuidePage(int titleResId, int bodyResId) {
            this.titleResId = titleResId;
            this.bodyResId = bodyResId;
        }
    }

    /**
     * Filled by view binding before setupViewPager runs.
     */
    @ViewById(R.id.viewPager)
    ViewPager2 viewPager;

    /**
     * Stays null when the host context does not implement GuidePageListener, so every report
     * checks it first.
     */
    private GuidePageListener listener;
    private GuidePagerAdapter adapter;

    private boolean initialized = false;

    private ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // 未使用
        }

        @Override
        public void onPageSelected(int position) {
            if (listener != null) {
                // With four pages, selecting the third page reports onPageChanged(2, 0, 3).
                listener.onPageChanged(position, 0, adapter.getItemCount() - 1);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // 未使用
        }
    };

    public StartupGuideFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof GuidePageListener) {
            listener = (GuidePageListener) context;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the callback that setupViewPager registered on this pager.
        viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    /**
     * List order is page order, so the first entry is shown at index 0.
     */
    private List<GuidePage> createPages() {
        List<GuidePage> pages = new ArrayList<>();
        pages.add(new GuidePage(R.string.startup_page_title_00, R.string.startup_page_body_00));
        pages.add(new GuidePage(R.string.startup_page_title_01, R.string.startup_page_body_01));
        pages.add(new GuidePage(R.string.startup_page_title_02, R.string.startup_page_body_02));
        pages.add(new GuidePage(R.string.startup_page_title_03, R.string.startup_page_body_03));
        return pages;
    }

    @AfterViews
    void setupViewPager() {
        adapter = new GuidePagerAdapter(this, createPages());
        viewPager.registerOnPageChangeCallback(pageChangeCallback);
        viewPager.setAdapter(adapter);

        // ページ初期化完了を知るためにcallbackを登録
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (viewPager == null) {
                    return;
                }
                // Removing the listener first makes the starting-page report fire only once, not
                // on every later layout pass.
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (listener != null) {
                    // Reports the starting page once layout is done, which gives the host its
                    // first state, for example (0, 0, 3).
                    listener.onPageChanged(viewPager.getCurrentItem(), 0, adapter.getItemCount() - 1);
                }
            }
        });
    }

    public void moveBy(int step) {
        // With four pages, a step of +1 from index 3 gives 4, which is out of range and ignored,
        // while a step of -1 from index 1 moves to 0 with smooth scrolling.
        int nextIndex = viewPager.getCurrentItem() + step;
        int lastIndex = viewPager.getAdapter().getItemCount();

        if (nextIndex < 0 || nextIndex >= lastIndex) {
            return;
        }

        viewPager.setCurrentItem(nextIndex, true);
    }

    public static class GuidePagerAdapter extends FragmentStateAdapter {
        private List<GuidePage> pages;

        public GuidePagerAdapter(@NonNull Fragment fragment, List<GuidePage> pages) {
            super(fragment);
            this.pages = pages;
        }

        @Override
        public @NonNull Fragment createFragment(int position) {
            // Creates a new page fragment for each position, which FragmentStateAdapter may
            // destroy and rebuild as the user swipes.
            GuidePage page = pages.get(position);
            return StartupGuidePageFragment.newInstance(page.titleResId, page.bodyResId);
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }
    }
}
