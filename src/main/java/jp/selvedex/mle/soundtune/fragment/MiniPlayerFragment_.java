/*
 * Binds MiniPlayerFragment's view fields and input listeners, and keeps its visibleFlag across
 * recreation, through the AndroidAnnotations API. onCreate makes this fragment's notifier current,
 * registers it as listener and restores visibleFlag from the "isShortString" key. When the view
 * exists, onViewCreated fires the notifier; onViewChanged then looks up each view by id, attaches
 * click and seek listeners that forward to superclass handlers, and finally calls onAfterViews.
 * onDestroyView clears the root and every field bound in onViewChanged, so they are null until the
 * next view is created.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.widget.SymbolButton;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MiniPlayerFragment_ extends MiniPlayerFragment
    implements HasViews, OnViewChangedListener, BeanHolder
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private View rootView_;

    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap makes the registration in init_ target this fragment's notifier; the
        // previous one is restored afterwards so objects created elsewhere are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Runs before super.onCreate, so the superclass already sees the restored flag.
        restoreShortStringFlag_(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView_ = super.onCreateView(inflater, container, savedInstanceState);
        // A null view from the superclass falls back to inflating fragment_mini_player, not
        // attached to the container.
        if (rootView_ == null) {
            rootView_ = inflater.inflate(R.layout.fragment_mini_player, container, false);
        }
        return rootView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every view field set in onViewChanged is cleared after super.onDestroyView, so the
        // fragment does not keep a detached hierarchy alive; code running between this and the
        // next onViewChanged must expect nulls.
        rootView_ = null;
        miniPlayerView= null;
        maxPlayerView= null;
        dragButton= null;
        drivingText= null;
        artworkImage= null;
        miniArtworkImage= null;
        miniArtworkDim= null;
        artworkDim= null;
        songText= null;
        shadowSongText= null;
        miniSongText= null;
        artistText= null;
        shadowArtistText= null;
        miniArtistText= null;
        throughText= null;
        shadowThroughText= null;
        miniThroughText= null;
        playButton= null;
        shadowPlayButton= null;
        miniPlayButton= null;
        rewindButton= null;
        miniRewindButton= null;
        forwardButton= null;
        miniForwardButton= null;
        moreButton= null;
        seekBar= null;
        miniProgressBar= null;
        primaryTimeText= null;
        secondaryTimeText= null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is stored under "isShortString", the same key read back in
        // restoreShortStringFlag_; the two must stay in sync.
        outState.putBoolean("isShortString", visibleFlag);
    }

    private void restoreShortStringFlag_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // getBoolean gives false when the key is absent.
        visibleFlag = savedInstanceState.getBoolean("isShortString");
    }

    @Override
    public <T> void putBean(final Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public <T> T getBean(final Class<T> beanClass) {
        return (T) beans_.get(beanClass);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup returns null when rootView_ is null or the id is not in the layout; a view
        // of another type under a cast id would throw ClassCastException here.
        miniPlayerView = hasViews.internalFindViewById(R.id.miniPlayer);
        maxPlayerView = hasViews.internalFindViewById(R.id.maxPlayer);
        dragButton = hasViews.internalFindViewById(R.id.dragButton);
        drivingText = ((TextView) hasViews.internalFindViewById(R.id.drivingText));
        artworkImage = ((ImageView) hasViews.internalFindViewById(R.id.artworkImage));
        miniArtworkImage = ((ImageView) hasViews.internalFindViewById(R.id.miniArtworkImage));
        miniArtworkDim = hasViews.internalFindViewById(R.id.miniArtworkDim);
        artworkDim = hasViews.internalFindViewById(R.id.artworkDim);
        songText = ((TextView) hasViews.internalFindViewById(R.id.songText));
        shadowSongText = ((TextView) hasViews.internalFindViewById(R.id.shadowSongText));
        miniSongText = ((TextView) hasViews.internalFindViewById(R.id.miniSongText));
        artistText = ((TextView) hasViews.internalFindViewById(R.id.artistText));
        shadowArtistText = ((TextView) hasViews.internalFindViewById(R.id.shadowArtistText));
        miniArtistText = ((TextView) hasViews.internalFindViewById(R.id.miniArtistText));
        throughText = ((TextView) hasViews.internalFindViewById(R.id.throughText));
        shadowThroughText = ((TextView) hasViews.internalFindViewById(R.id.shadowThroughText));
        miniThroughText = ((TextView) hasViews.internalFindViewById(R.id.miniThroughText));
        playButton = ((SymbolButton) hasViews.internalFindViewById(R.id.playButton));
        shadowPlayButton = ((SymbolButton) hasViews.internalFindViewById(R.id.shadowPlayButton));
        miniPlayButton = ((SymbolButton) hasViews.internalFindViewById(R.id.miniPlayButton));
        rewindButton = ((SymbolButton) hasViews.internalFindViewById(R.id.rewindButton));
        miniRewindButton = ((SymbolButton) hasViews.internalFindViewById(R.id.miniRewindButton));
        forwardButton = ((SymbolButton) hasViews.internalFindViewById(R.id.forwardButton));
        miniForwardButton = ((SymbolButton) hasViews.internalFindViewById(R.id.miniForwardButton));
        moreButton = ((SymbolButton) hasViews.internalFindViewById(R.id.moreButton));
        seekBar = ((SeekBar) hasViews.internalFindViewById(R.id.seekBar));
        // The progress bar field is bound to the id miniSeekBar.
        miniProgressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.miniSeekBar));
        primaryTimeText = ((TextView) hasViews.internalFindViewById(R.id.primaryTimeText));
        secondaryTimeText = ((TextView) hasViews.internalFindViewById(R.id.secondaryTimeText));
        {
            // Listeners are attached only to views that were found, so a view missing from the
            // layout is skipped without error. The full, mini and shadow play buttons all call
            // onPlayPauseClick with the clicked view, so the handler can tell them apart.
            View view = this.playButton;
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MiniPlayerFragment_.this.onPlayPauseClick(view);
                    }
                });
            }
        }
        {
            View view = this.miniPlayButton;
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MiniPlayerFragment_.this.onPlayPauseClick(view);
                    }
                });
            }
        }
        {
            View view = this.shadowPlayButton;
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MiniPlayerFragment_.this.onPlayPauseClick(view);
                    }
                });
            }
        }
        {
            // Rewind and forward each have a full and a mini button sharing one handler, again
            // receiving the clicked view.
            View view = this.rewindButton;
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MiniPlayerFragment_.this.onRewindClick(view);
                    }
                });
            }
        }
        {
            View view = this.miniRewindButton;
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MiniPlayerFragment_.this.onRewindClick(view);
                    }
                });
            }
        }
        {
            View view = this.forwardButton;
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MiniPlayerFragment_.this.onForwardClick(view);
                    }
                });
            }
        }
        {
            View view = this.miniForwardButton;
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MiniPlayerFragment_.this.onForwardClick(view);
                    }
                });
            }
        }
        {
            View view = this.moreButton;
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MiniPlayerFragment_.this.onMoreClick(view);
                    }
                });
            }
        }
        {
            // The driving and song text handlers take no arguments, so they cannot tell which view
            // was tapped.
            View view = this.drivingText;
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MiniPlayerFragment_.this.onDrivingTextClick();
                    }
                });
            }
        }
        {
            View view = this.songText;
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MiniPlayerFragment_.this.onSongTextClick();
                    }
                });
            }
        }
        {
            // Only progress changes are forwarded; start and stop of touch tracking are ignored.
            // fromUser lets the handler tell a user drag from a setProgress call made in code.
            SeekBar seekBar = this.seekBar;
            if (seekBar != null) {
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        MiniPlayerFragment_.this.onSeekProgressChanged(seekBar, progress, fromUser);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }
        }
        // Called last, so onAfterViews can rely on every field being bound and every listener
        // attached.
        onAfterViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens here rather than in onCreateView because the root must already be stored
        // in rootView_ for the lookups to find anything.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches only within this fragment's own root view and returns null once the view has
        // been destroyed.
        return ((rootView_ == null)?null:((T) rootView_.findViewById(id)));
    }

}
