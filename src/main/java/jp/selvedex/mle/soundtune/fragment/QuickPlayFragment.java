/*
 * Bottom sheet for quick playback controls, taking the song index as a fragment argument and
 * binding the album image and the song and artist texts by id. Its blur hooks switch off the
 * EqView's drawing while a blur runs and switch it back on afterwards.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.widget.EqView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_quick_play)
public class QuickPlayFragment extends BottomSheetFragment {

    @FragmentArg
    int songIndex;

    @ViewById(R.id.qpAlbumImage)
    ImageView albumImage;

    @ViewById(R.id.qpSongText)
    TextView songText;

    @ViewById(R.id.qpArtistText)
    TextView artistText;

    @AfterViews
    void getContentView() {

    }

    @Click(R.id.qpPrevButton)
    void onPrevClick() {
    }

    @Click(R.id.qpPlayButton)
    void onPlayClick() {
    }

    @Click(R.id.qpNextButton)
    void onNextClick() {
    }

    @SeekBarProgressChange(R.id.qpSeekBar)
    void onProgressChanged2(SeekBar seekBar, int progress, boolean fromUser) {
    }


    @Override
    protected void onBlurStarted(@NonNull View contentView) {
        // The EqView is searched inside the given content view; when it is absent, nothing
        // changes.
        EqView v = contentView.findViewById(R.id.eqMainView);
        if (v != null) {
            v.setDispatchDrawEnabled(false);
        }
    }

    @Override
    protected void onBlurEnded(@NonNull View contentView) {
        // Re-enables the drawing turned off in onBlurStarted, with the same null check.
        EqView v = contentView.findViewById(R.id.eqMainView);
        if (v != null) {
            v.setDispatchDrawEnabled(true);
        }
    }

    public static QuickPlayFragment2 newInstance(int i)
    {
        // Creates a QuickPlayFragment2 and stores i in its arguments under the key "something".
        QuickPlayFragment2 i2 = new QuickPlayFragment2();
        Bundle args = new Bundle();
        args.putInt("something", i);
        i2.setArguments(args);
        return i2;
    }

}
