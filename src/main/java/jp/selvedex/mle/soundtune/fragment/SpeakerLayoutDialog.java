/*
 * Shows a full-screen dialog in which the user pages through speaker layouts in a ViewPager2 with
 * numbered tabs, either to pick a mode from the full layout list or to pick a layout within one
 * group. In Mode, Done opens a second, Layout-type dialog targeted at this one with request code
 * 1. Its result arrives in onActivityResult, is passed on through returnResult and closes this
 * dialog as well. returnResult delivers the chosen layout to the target fragment while it is
 * hosted, otherwise to an attached OnResultListener. The screen is forced to sensor portrait on
 * first creation, and the recorded orientation is put back on dismiss or cancel.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.BandSettings;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_speaker_layout_dialog)
public class SpeakerLayoutDialog
        extends AppDialogs.SingleShowDialogFragment implements
        IndexCallback, SpeakerLayoutTabFragment.InteractionListener {

    /**
     * Mode picks the speaker group and then chains to a Layout dialog; Layout returns the chosen
     * SpeakerLayout directly.
     */
    public enum DialogType { Mode, Layout }

    @ViewById(R.id.infoLinkText)
    TextView infoLinkText;

    @ViewById(R.id.headerText)
    TextView headerText;

    @ViewById(R.id.guideText)
    TextView guideText;

    @ViewById(R.id.tabLayout)
    TabLayout tabLayout;

    @ViewById(R.id.viewPager)
    ViewPager2 viewPager;

    @ViewById(R.id.detilModeText)
    TextView detailModeText;

    @FragmentArg
    protected DialogType dialogType;

    /**
     * Optional replacement for the page list in Layout mode; when null,
     * BandSettings.SpeakerLayouts.forGroup(speakerMode) supplies the pages.
     */
    @FragmentArg
    protected SpeakerLayout[] layoutsOverride;

    /**
     * Starts from the fragment argument, but on re-creation the saved value takes over, so the
     * latest selection survives.
     */
    @FragmentArg
    @InstanceState
    protected SpeakerGroup speakerMode;

    @FragmentArg
    @InstanceState
    protected SpeakerLayout speakerLayout;


    /**
     * Orientation to put back on close. The default -1 equals
     * ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, which is what gets applied if nothing was
     * recorded.
     */
    @InstanceState
    protected int savedOrientation = -1;

    /**
     * Selected page, saved so a re-created dialog reopens on the same page. -1, or any index
     * outside the current list, makes setupPager look the page up from speakerLayout instead.
     */
    @InstanceState
    protected int pagerPosition = -1;

    /**
     * Keeps pagerPosition in step with swipes and tab taps so it survives state saving, and
     * refreshes the caption under the pager.
     */
    private ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            pagerPosition = position;
            updateLabel(position);
        }
    };

    public static String getResultKey() {
        return "result";
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only the theme is set here; the window is stretched to full screen later, in
        // onActivityCreated.
        return new Dialog(getActivity(), R.style.CarProfileDialogTheme);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after re-creation the activity is already portrait, so reading
        // it again would replace the original orientation restored from saved state.
        if (savedInstanceState == null) {
            // 원본화면 방향을 저장한상태에서 화면방향을 변경한다
            savedOrientation = getActivity().getRequestedOrientation();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public void onDestroyView() {
        // initViews registers this same callback each time a view is built, so it is removed here.
        // This happens before super because the subclass's onDestroyView nulls viewPager after
        // calling this method.
        viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
        super.onDestroyView();
    }

    /**
     * Captions come from fixed lists: two entries for Mode, two for a STANDARD override list, five
     * for STANDARD without an override and two for NETWORK. Any other index, including -1 when no
     * page matched, hides the caption. The Layout branches call speakerLayout.getGroup(), so
     * speakerLayout must be non-null there.
     */
    private void updateLabel(int position) {
        if (dialogType == DialogType.Mode) {
            switch (position) {
                case 0:
                    detailModeText.setText(getResources().getText(R.string.speaker_mode_standard));
                    break;
                case 1:
                    detailModeText.setText(getResources().getText(R.string.speaker_mode_network));
                    break;
                default:
                    detailModeText.setVisibility(View.INVISIBLE);
            }
        } else if (speakerLayout.getGroup() == SpeakerGroup.STANDARD && dialogType == DialogType.Layout) {
            // An override list gets its own two captions, front/rear at 0 and front/rear/subwoofer
            // at 1, instead of the five-entry list for the group.
            if (layoutsOverride != null) {
                switch (position) {
                    case 0:
                        detailModeText.setText(getResources().getText(R.string.speaker_layout_front_rear));
                        break;
                    case 1:
                        detailModeText.setText(getResources().getText(R.string.speaker_layout_fron_rear_subwoofer));
                        break;
                    default:
                        detailModeText.setVisibility(View.INVISIBLE);
                }
            } else {
                switch (position) {
                    case 0:
                        detailModeText.setText(getResources().getText(R.string.speaker_layout_front));
                        break;
                    case 1:
                        detailModeText.setText(getResources().getText(R.string.speaker_layout_front_rear));
                        break;
                    case 2:
                        detailModeText.setText(getResources().getText(R.string.speaker_layout_fron_rear_subwoofer));
                        break;
                    case 3:
                        detailModeText.setText(getResources().getText(R.string.speaker_layout_rear_subwoofer_connect));
                        break;
                    case 4:
                        detailModeText.setText(getResources().getText(R.string.speaker_layout_subwoofer_amp_connect));
                        break;
                    default:
                        detailModeText.setVisibility(View.INVISIBLE);
                }
            }
        } else if (speakerLayout.getGroup() == SpeakerGroup.NETWORK && dialogType == DialogType.Layout) {
            switch (position) {
                case 0:
                    detailModeText.setText(getResources().getText(R.string.speaker_layout_high_mid));
                    break;
                case 1:
                    detailModeText.setText(getResources().getText(R.string.speaker_layout_high_mid_subwoofer));
                    break;
                default:
                    detailModeText.setVisibility(View.INVISIBLE);
            }
        }
    }


    @AfterViews
    void initViews() {
        // setupPager runs before the callback is added, so on the first build the caption comes
        // from setupPager's own updateLabel call.
        setupPager();

        // ViewPager2에 OnPagerChangeCallback 등록
        viewPager.registerOnPageChangeCallback(pageChangeCallback);
    }

    /**
     * Builds the page list, chooses the starting page and attaches a fresh adapter and tab
     * mediator; onIndexChanged calls it again to rebuild everything.
     */
    private void setupPager() {
        headerText.setText(dialogType == DialogType.Mode ? R.string.view_title_speaker_mode : R.string.view_title_speaker_layout);
        guideText.setText(dialogType == DialogType.Mode ? R.string.select_your_speaker_mode : R.string.select_your_speaker_layout);

        SpeakerLayout[] layouts;
        if (dialogType == DialogType.Mode) {
            layouts = BandSettings.SpeakerLayouts.all();
            // In Mode the selection follows the group: ordinal 1 maps to layouts[0] and ordinal 2
            // to layouts[1]. So speakerMode needs an ordinal of at least 1, and speakerLayout is
            // overwritten on every rebuild.
            speakerLayout = layouts[speakerMode.ordinal() - 1];
        } else {
            layouts = (layoutsOverride != null ? layoutsOverride : BandSettings.SpeakerLayouts.forGroup(speakerMode));
        }

        // pagerPosition이 유효하지 않다면 speakerLayout으로 찾는다
        if (pagerPosition < 0 || pagerPosition >= layouts.length) {
            // Matches by reference (==). If speakerLayout is not in the list, pagerPosition stays
            // out of range, the caption is hidden and the pager stays on its first page. Example:
            // a restored position of 3 with a two-entry list starts this search.
            for (int index = 0; index < layouts.length; index++) {
                if (layouts[index] == speakerLayout) {
                    pagerPosition = index;
                    break;
                }
            }
        }

        // Adapter
        LayoutPagerAdapter adapter = new LayoutPagerAdapter(this, layouts);
        // The adapter is built on this fragment, so the pages are child fragments of the dialog,
        // which onSpeakerLayoutSelected relies on when it walks getChildFragmentManager().
        viewPager.setAdapter(adapter);

        // Slide Effect
        viewPager.setPageTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                // Pulls each page toward the centre by 32 dp per page of offset: at density 2, a
                // page at position 1 moves -64 px, while the current page at 0 stays put.
                page.setTranslationX(-32 * getResources().getDisplayMetrics().density * position);
            }
        });

        // Keeps up to two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);


        // ViewPager2와 TabLayout 연동
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                        // Tabs are numbered from 1, so page 0 shows "1".
                        tab.setText(String.valueOf(position + 1));
                    }
                });
        tabLayoutMediator.attach();

        // 초기화
        updateLabel(pagerPosition);
        // Skipped when no page matched, leaving the pager wherever the new adapter starts.
        if (pagerPosition >= 0 && pagerPosition < layouts.length) {
            viewPager.setCurrentItem(pagerPosition, false);
        }
    }

    @Click(R.id.infoLinkText)
    void onFaqClick() {

        // Opens the help address held in a string resource with whichever app handles ACTION_VIEW.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_f_a_q_about_speaker_mode__android))));
    }

    @Click(R.id.cancelButton)
    void onCancelClick() {
        dismiss();
    }

    /**
     * savedOrientation holds the value recorded in onCreate, the restored one, or the one passed
     * to setSavedOrientation.
     */
    private void restoreOrientation() {
        // 원본화면 방향을 복구한다
        getActivity().setRequestedOrientation(savedOrientation);
    }

    @Override
    public void dismiss() {
        // Both dismiss and onCancel put the orientation back, because Back or an outside touch
        // cancels through onCancel without going through this override.
        restoreOrientation();
        super.dismiss();
    }


    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        restoreOrientation();
        super.onCancel(dialog);
    }

    @Click(R.id.doneButton)
    void onNextClick() {
        if (dialogType == DialogType.Mode) {
            // 모드선택에서 다시 설치형태선택으로
            DialogType nextType = DialogType.Layout;
            // The next dialog gets no override list, the group of the chosen layout, and that
            // group's default layout as its starting selection. Its own onCreate records the
            // already-portrait orientation, so closing it keeps portrait, and this dialog later
            // restores the original.
            SpeakerLayoutDialog dialog = SpeakerLayoutDialog.newInstance(
                    nextType,
                    null,
                    speakerLayout.getGroup(),
                    BandSettings.SpeakerLayouts.defaultLayout(speakerLayout.getGroup()));
            // Request code 1 is what onActivityResult checks for the chained result; this dialog
            // stays open until that result arrives.
            dialog.setTargetFragment(SpeakerLayoutDialog.this, 1);
            dialog.show(getParentFragmentManager(), SpeakerLayoutDialog.class.getName() + nextType.name());
        } else {
            // 선택된 설치형태로 종료한다
            returnResult();
            dismiss();
        }
    }

    /**
     * Fallback receiver, set only when the hosting context implements OnResultListener.
     */
    private OnResultListener resultListener;

    public interface OnResultListener {
        void onResult(Intent intent);
    }

    public static SpeakerLayoutDialog newInstance(DialogType dialogType, SpeakerLayout[] layoutsOverride, SpeakerGroup speakerGroup, SpeakerLayout speakerLayout) {
        // A null group becomes STANDARD; the instance returned is the subclass that reads these
        // values back from its arguments.
        SpeakerLayoutDialog fragment = SpeakerLayoutDialogWithViews.builder()
                .setDialogType(dialogType)
                .setLayoutsOverride(layoutsOverride)
                .setSpeakerMode(speakerGroup == null ? SpeakerGroup.STANDARD : speakerGroup)
                .setSpeakerLayout(speakerLayout)
                .build();
        return fragment;
    }

    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra(SpeakerLayoutDialog.getResultKey(), speakerLayout);

        // The target counts as alive only while it is attached to a host. Otherwise the listener
        // gets the intent, and with neither the result goes nowhere.
        Fragment fragment = getTargetFragment();
        boolean targetFragmentIsAlive = fragment != null && fragment.getHost() != null;
        if (targetFragmentIsAlive) {
            fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        } else if (resultListener != null) {
            resultListener.onResult(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 다음 SpeakerLayoutDialog의 결과
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // 결과
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From TIRAMISU on the typed lookup is used; older releases cast the untyped
                // result.
                speakerLayout = data.getSerializableExtra(SpeakerLayoutDialog.getResultKey(), SpeakerLayout.class);
            } else {
                speakerLayout = (SpeakerLayout) data.getSerializableExtra(SpeakerLayoutDialog.getResultKey());
            }
            // The chained choice is passed on to this dialog's own target or listener and then
            // this dialog closes. Any other result code, such as a cancelled Layout dialog, leaves
            // it open.
            returnResult();
            dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnResultListener) {
            resultListener = (OnResultListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a returnResult after detaching cannot reach the old context.
        resultListener = null;
    }

    @Override
    public SpeakerLayout getSpeakerLayout() {
        return speakerLayout;
    }

    @Override
    public DialogType getCurrentTab() {
        return dialogType;
    }

    @Override
    public void onSpeakerLayoutSelected(SpeakerLayout layout) {
        // Both fields change together, and each page fragment that currently exists as a child is
        // told the new check state.
        speakerMode = layout.getGroup();
        speakerLayout = layout;

        // 모든 자식 Fragment 순회
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof SpeakerLayoutTabFragment) {
                ((SpeakerLayoutTabFragment) fragment).updateCheckState(layout);
            }
        }
    }

    /**
     * Same state update as onSpeakerLayoutSelected, but without touching the pages.
     */
    public void applyLayout(SpeakerLayout layout) {
        speakerMode = layout.getGroup();
        speakerLayout = layout;
    }

    @Override
    public void onIndexChanged(int index) {
        // The index itself is ignored; the whole pager is rebuilt from the current fields.
        setupPager();
    }

    public static class LayoutPagerAdapter extends FragmentStateAdapter {

        private SpeakerLayout[] layouts;

        public LayoutPagerAdapter(@NonNull Fragment fragment, @NonNull SpeakerLayout[] layouts) {
            super(fragment);
            // Page count and page contents both follow this array, so createFragment's position
            // stays below layouts.length.
            this.layouts = layouts;
        }

        // ViewPager2에서 각 페이지에 대한 Fragment를 생성하는 메서드
        @Override
        public Fragment createFragment(int position) {
            return SpeakerLayoutTabFragment.newInstance(layouts[position]);
        }

        // ViewPager2의 페이지 개수를 반환하는 메서드
        @Override
        public int getItemCount() {
            return layouts.length;
        }
    }

    public void setSavedOrientation(int orientation) {
        // On first creation onCreate overwrites this value, so a value set before then is lost; a
        // call made afterwards changes what dismiss and onCancel restore.
        savedOrientation = orientation;
    }
}
