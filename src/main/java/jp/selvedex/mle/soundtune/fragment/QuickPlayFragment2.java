/*
 * Wires a QuickPlayFragment to its arguments and layout in lifecycle order. Arguments go into
 * songIndex before the parent's onCreate runs. The view comes from the parent, or else is inflated
 * from fragment_quick_play. onViewCreated fills the parent's view fields and forwards button
 * clicks and seek bar progress to the parent's handlers. onDestroyView drops those references so
 * that no views are held while the fragment has none.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.selvedex.mle.soundtune.R;

/**
 * Subclass of QuickPlayFragment that reads the songIndex argument, inflates the layout, binds the
 * views and routes the clicks and seek bar changes to the parent's handlers.
 */
public final class QuickPlayFragment2 extends QuickPlayFragment {

    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the parent already sees the argument's songIndex there.
        injectFragmentArguments_();
        super.onCreate(savedInstanceState);
    }

    /**
     * A missing "songIndex" argument keeps the field's default.
     */
    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null && args_.containsKey("songIndex")) {
            songIndex = args_.getInt("songIndex");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent may supply its own view; the layout is inflated only when it returns null,
        // with attachToRoot false because the fragment manager attaches the view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_quick_play, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        albumImage = view.findViewById(R.id.qpAlbumImage);
        songText = view.findViewById(R.id.qpSongText);
        artistText = view.findViewById(R.id.qpArtistText);
        View prev = view.findViewById(R.id.qpPrevButton);
        // Each lookup may return null in a layout without that control, and then that control is
        // simply not wired.
        if (prev != null) {
            prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPrevClick();
                }
            });
        }
        View play = view.findViewById(R.id.qpPlayButton);
        if (play != null) {
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPlayClick();
                }
            });
        }
        View next = view.findViewById(R.id.qpNextButton);
        if (next != null) {
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNextClick();
                }
            });
        }
        SeekBar seekBar = view.findViewById(R.id.qpSeekBar);
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Every progress change is forwarded, whether from the user or from code, with
                    // fromUser so the handler can tell them apart; touch start and stop are
                    // ignored.
                    onProgressChanged2(seekBar, progress, fromUser);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        getContentView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared only after super, so the parent's own onDestroyView can still reach the views.
        contentView_ = null;
        albumImage = null;
        songText = null;
        artistText = null;
    }
}
