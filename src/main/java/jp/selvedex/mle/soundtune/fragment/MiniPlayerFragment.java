/*
 * Shows the app's player panel in two forms, a collapsed mini bar and an expanded full player,
 * both driven by the PlaybackController taken from SoundTuneServiceClient. Service broadcasts
 * received while resumed call updateUI, which refreshes which controls are enabled and visible and
 * the track text, or updateControls, which syncs the play buttons and starts or stops progress
 * polling. Polling runs on a private HandlerThread every 300 ms and posts view updates back to the
 * main thread. The host passes the panel state and slide offset in, and these drive
 * ViewTransitions that move a set of "shadow" views between the mini and full layouts. The host
 * activity must implement InteractionListener. Lifecycle order matters: onAttach starts the
 * thread, onResume registers the receiver and starts polling, onPause undoes both, and onDetach
 * quits the thread.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Locale;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.analytics.AnalyticsReporter;
import jp.selvedex.mle.soundtune.config.PresetTables;
import jp.selvedex.mle.soundtune.convert.ViewTransition;
import jp.selvedex.mle.soundtune.library.ArtworkManager;
import jp.selvedex.mle.soundtune.model.media.Track;
import jp.selvedex.mle.soundtune.model.equalizer.EngineState;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.player.PlaybackController;
import jp.selvedex.mle.soundtune.service.SoundTuneClient;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.widget.SymbolButton;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_mini_player)
public class MiniPlayerFragment extends Fragment {

    /**
     * Log tag used by the Logger2 calls in updateUI.
     */
    private static final String TAG = "Sound Tune[" + MiniPlayerFragment.class.getSimpleName() + "]";

    /**
     * Delay in milliseconds that progressRunnable passes to postDelayed, so the position and seek
     * bars refresh about three times a second while playing.
     */
    private static final int INTERVAL_PROGRESS = 300;

    /**
     * Set in onAttach and cleared in onDetach; isDriving and the layout callback check it for
     * null, so they still work while the fragment is detached.
     */
    private InteractionListener listener;
    /**
     * Handler on progressThread's looper. A non-null value means polling is active, and
     * progressRunnable reposts itself only while it is non-null, so nulling it stops the loop even
     * if a run is already in flight.
     */
    private Handler progressHandler;
    /**
     * Engine used for every playback call. It may be null until the service is bound, so most
     * methods return early on null; it is fetched in onResume and onAfterViews and replaced when
     * the bound notice arrives.
     */
    private PlaybackController player = null;
    /**
     * False while the user drags the full seek bar. This keeps polling from moving the thumb under
     * the finger and stops onSeekProgressChanged from seeking on each step, so a drag ends in one
     * seek on release.
     */
    private boolean progressUpdatesEnabled = true;
    /**
     * Main-thread handler that progress updates computed on progressThread are posted to, since
     * views may only be touched on the main thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Created once per fragment instance. It is started in onAttach and quit in onDetach; its
     * looper backs progressHandler.
     */
    private HandlerThread progressThread = new HandlerThread(MiniPlayerFragment.class.getSimpleName());
    /**
     * Transitions are built in setupTransitions only after a layout pass and stay null until then,
     * which is why onPanelSlide checks each one before updating it.
     */
    private ViewTransition dragTransition;
    private ViewTransition primaryTimeTransition;
    private ViewTransition secondaryTimeTransition;
    private ViewTransition moreTransition;
    private ViewTransition artworkTransition;
    private ViewTransition artworkDimTransition;
    private ViewTransition songTransition;
    private ViewTransition shadowSongTransition;
    private ViewTransition artistTransition;
    private ViewTransition shadowArtistTransition;
    private ViewTransition throughTransition;
    private ViewTransition shadowThroughTransition;
    private ViewTransition seekBarTransition;
    private ViewTransition rewindTransition;
    private ViewTransition forwardTransition;
    private ViewTransition playTransition;
    private ViewTransition shadowPlayTransition;

    /**
     * Must be implemented by the host activity, and onAttach throws otherwise. The value of
     * unregisterStateReceiver is used as the current panel state once the layout is ready, and
     * handleDrivingState is compared with EngineState.RUNNING to decide driving mode.
     */
    public interface InteractionListener {
        SlidingUpPanelLayout.PanelState unregisterStateReceiver();
        EngineState handleDrivingState();
    }

    /**
     * Most controls exist in up to three forms: a mini view shown when collapsed, a full view
     * shown when expanded, and a shadow view that the transitions move between the mini and full
     * bounds. These fields are rebound by hand in onConfigurationChanged.
     */
    @ViewById(R.id.miniPlayer)
    View miniPlayerView;
    @ViewById(R.id.maxPlayer)
    View maxPlayerView;
    @ViewById(R.id.dragButton)
    View dragButton;
    @ViewById(R.id.drivingText)
    TextView drivingText;
    @ViewById(R.id.artworkImage)
    ImageView artworkImage;
    @ViewById(R.id.miniArtworkImage)
    ImageView miniArtworkImage;
    @ViewById(R.id.miniArtworkDim)
    View miniArtworkDim;
    @ViewById(R.id.artworkDim)
    View artworkDim;
    @ViewById(R.id.songText)
    TextView songText;
    @ViewById(R.id.shadowSongText)
    TextView shadowSongText;
    @ViewById(R.id.miniSongText)
    TextView miniSongText;
    @ViewById(R.id.artistText)
    TextView artistText;
    @ViewById(R.id.shadowArtistText)
    TextView shadowArtistText;
    @ViewById(R.id.miniArtistText)
    TextView miniArtistText;
    @ViewById(R.id.throughText)
    TextView throughText;
    @ViewById(R.id.shadowThroughText)
    TextView shadowThroughText;
    @ViewById(R.id.miniThroughText)
    TextView miniThroughText;

    @ViewById(R.id.playButton)
    SymbolButton playButton;
    @ViewById(R.id.shadowPlayButton)
    SymbolButton shadowPlayButton;
    @ViewById(R.id.miniPlayButton)
    SymbolButton miniPlayButton;
    @ViewById(R.id.rewindButton)
    SymbolButton rewindButton;
    @ViewById(R.id.miniRewindButton)
    SymbolButton miniRewindButton;
    @ViewById(R.id.forwardButton)
    SymbolButton forwardButton;
    @ViewById(R.id.miniForwardButton)
    SymbolButton miniForwardButton;
    @ViewById(R.id.moreButton)
    SymbolButton moreButton;
    @ViewById(R.id.seekBar)
    SeekBar seekBar;
    /**
     * The mini bar is a plain ProgressBar that only mirrors the full seek bar's progress, so it
     * never seeks by itself.
     */
    @ViewById(R.id.miniSeekBar)
    ProgressBar miniProgressBar;
    @ViewById(R.id.primaryTimeText)
    TextView primaryTimeText;
    @ViewById(R.id.secondaryTimeText)
    TextView secondaryTimeText;

    /**
     * These listener objects are only attached in onConfigurationChanged. After a manual
     * re-inflate, the click bindings that the annotations set up still point at the discarded
     * views.
     */
    private View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) { onPlayPauseClick(v); }
    };

    private View.OnClickListener rewindClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) { onRewindClick(v); }
    };

    private View.OnClickListener forwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) { onForwardClick(v); }
    };

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) { onMoreClick(v); }
    };

    /**
     * Drag handling for the full seek bar. Start of tracking pauses polled updates, and the end of
     * tracking resumes them and performs the single seek.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            onSeekProgressChanged(seekBar, progress, fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            progressUpdatesEnabled = false;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Re-enabled before seeking so that the next poll moves the bars from the new
            // position.
            progressUpdatesEnabled = true;
            // Converts the thumb position into a fraction of the bar; for example progress 250 of
            // max 1000 gives 0.25 of the track duration.
            seekToFraction((float) seekBar.getProgress() / seekBar.getMax());
        }
    };

    /**
     * Saved and restored with the fragment's instance state by the generated subclass.
     */
    @InstanceState
    protected boolean visibleFlag = true;

    /**
     * These only forward to the annotated handlers when PresetTables.autoApply is set; the
     * handlers themselves currently do nothing.
     */
    private View.OnClickListener drivingTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) { if (PresetTables.autoApply) { onDrivingTextClick(); } }
    };

    private View.OnClickListener songTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) { if (PresetTables.autoApply) { onSongTextClick(); } }
    };


    // receiver
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        // Maps service broadcasts to a refresh. A playback status change needs only the button
        // state and polling from updateControls; the other handled actions need a full updateUI.
        // Filter actions with no case here, such as repeat mode or mix style, are received and
        // ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) { return; }
            switch (action) {
                case "ACTION_PLAYBACKSTATUS_UPDATED":
                    updateControls();
                    break;
                case "ACTION_IS_PREPARED_TO_READ_PLAYLIST_UPDATED":
                    updateUI();
                    break;
                // The engine may have been null before the service was bound, so it is fetched
                // again here before refreshing everything.
                case "ACTION_NOTICE_SERVICE_BOUND_TO_CLIENT":
                    player = SoundTuneServiceClient.getEngine();
                    updateUI();
                    updateControls();
                    break;
                case "ACTION_ASP_SOURCE_MODE_UPDATED":
                    updateUI();
                    break;
                case "ACTION_IS_PREPAREDTOPLAY_UPDATED":
                    updateUI();
                    break;
                case "ACTION_CURRENTTRACK_UPDATED":
                    updateUI();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Called from onResume and paired with unregisterStatusReceiver in onPause, so the receiver is
     * only live while the fragment is resumed.
     */
    private void registerStatusReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_NOTICE_SERVICE_BOUND_TO_CLIENT");
        filter.addAction("ACTION_ASP_CONNECTION_STATUS_UPDATED");
        filter.addAction("ACTION_ASP_SOURCE_MODE_UPDATED");
        filter.addAction("ACTION_IS_PREPAREDTOPLAY_UPDATED");
        filter.addAction("ACTION_PLAYBACKSTATUS_UPDATED");
        filter.addAction("ACTION_MIXSTYLE_UPDATED");
        filter.addAction("ACTION_REPEATMODE_UPDATED");
        filter.addAction("ACTION_CURRENTTRACK_UPDATED");
        filter.addAction("ACTION_IS_PREPARED_TO_READ_PLAYLIST_UPDATED");

        // From Android 14 (API 34), a receiver registered at runtime for broadcasts that are not
        // system broadcasts must declare whether it is exported. NOT_EXPORTED limits it to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // 34 and later
            getActivity().registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // before 34
            getActivity().registerReceiver(statusReceiver, filter);
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so this
     * relies on onPause always following a matching onResume.
     */
    private void unregisterStatusReceiver() {
        getActivity().unregisterReceiver(statusReceiver);
    }

    @Click(R.id.drivingText)
    void onDrivingTextClick() {
        // no action for the driving-mode text
    }

    @Click(R.id.songText)
    void onSongTextClick() {
        // no action for the song text
    }

    /**
     * Fails fast if the host cannot supply panel and driving state. It starts the progress thread
     * here so that its looper exists before onResume builds progressHandler from it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InteractionListener) {
            listener = (InteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement InteractionListener");
        }
        // getLooper on a HandlerThread that has not been started returns null, so
        // startProgressUpdates depends on this call running first.
        progressThread.start();
    }

    /**
     * Rebuilds the layout in place so orientation-specific resources take effect without
     * recreating the fragment. Visible state is read from the old views first because they are
     * discarded, then the fields, listeners, transitions and contents are restored on the new
     * views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // store values
        boolean playing = playButton.isChecked();
        int progress = seekBar.getProgress();
        String songTitle = songText.getText().toString();
        String artistTitle = artistText.getText().toString();
        String timeStr = primaryTimeText.getText().toString();
        String durationStr= secondaryTimeText.getText().toString();

        // re-inflate layout
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The fragment's root view is reused as the container, so the fragment keeps the same root
        // while its children are replaced.
        ViewGroup container = (ViewGroup) getView();
        container.removeAllViewsInLayout();
        // Inflating into the container attaches the new children directly. Every field below must
        // then be looked up again, because the old references point at detached views.
        inflater.inflate(R.layout.fragment_mini_player, container);
        // re-create mapping
        miniPlayerView = container.findViewById(R.id.miniPlayer);
        maxPlayerView = container.findViewById(R.id.maxPlayer);
        dragButton = container.findViewById(R.id.dragButton);
        drivingText = container.findViewById(R.id.drivingText);
        artworkImage = container.findViewById(R.id.artworkImage);
        miniArtworkImage = container.findViewById(R.id.miniArtworkImage);
        artworkDim = container.findViewById(R.id.artworkDim);
        miniArtworkDim = container.findViewById(R.id.miniArtworkDim);
        songText = container.findViewById(R.id.songText);
        shadowSongText = container.findViewById(R.id.shadowSongText);
        miniSongText = container.findViewById(R.id.miniSongText);
        artistText = container.findViewById(R.id.artistText);
        shadowArtistText = container.findViewById(R.id.shadowArtistText);
        miniArtistText = container.findViewById(R.id.miniArtistText);
        throughText = container.findViewById(R.id.throughText);
        shadowThroughText = container.findViewById(R.id.shadowThroughText);
        miniThroughText = container.findViewById(R.id.miniThroughText);
        playButton = container.findViewById(R.id.playButton);
        shadowPlayButton = container.findViewById(R.id.shadowPlayButton);
        miniPlayButton = container.findViewById(R.id.miniPlayButton);
        rewindButton = container.findViewById(R.id.rewindButton);
        miniRewindButton = container.findViewById(R.id.miniRewindButton);
        forwardButton = container.findViewById(R.id.forwardButton);
        miniForwardButton = container.findViewById(R.id.miniForwardButton);
        moreButton = container.findViewById(R.id.moreButton);
        seekBar = container.findViewById(R.id.seekBar);
        miniProgressBar = container.findViewById(R.id.miniSeekBar);
        primaryTimeText = container.findViewById(R.id.primaryTimeText);
        secondaryTimeText = container.findViewById(R.id.secondaryTimeText);

        // restore values
        setPlayingState(playing);
        // update is false so that restoring the bar position does not send a seek to the player.
        setProgressValues(progress, false);
        setTitleText(songTitle);
        setArtistText(artistTitle);
        primaryTimeText.setText(timeStr);
        secondaryTimeText.setText(durationStr);

        // re-attach listeners
        playButton.setOnClickListener(playPauseClickListener);
        // The same listener objects serve the full, mini and shadow variants, so all of them
        // behave the same after rotation.
        shadowPlayButton.setOnClickListener(playPauseClickListener);
        miniPlayButton.setOnClickListener(playPauseClickListener);
        rewindButton.setOnClickListener(rewindClickListener);
        miniRewindButton.setOnClickListener(rewindClickListener);
        forwardButton.setOnClickListener(forwardClickListener);
        miniForwardButton.setOnClickListener(forwardClickListener);
        moreButton.setOnClickListener(moreClickListener);
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        drivingText.setOnClickListener(drivingTextClickListener);
        songText.setOnClickListener(songTextClickListener);
        // The transitions captured bounds from the old views and orientation, so they are rebuilt
        // after the next layout pass of the new views.
        setupLayoutListener();

        // re-update other ui
        updateUI();
    }

    /**
     * quitSafely lets messages that are already due run but drops delayed ones, so the pending
     * progress repost is discarded.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // A Java thread cannot be started twice, so the progress thread is only usable for one
        // attach of this instance.
        progressThread.quitSafely();
    }

    /**
     * Stops broadcasts and polling while the fragment is not in front; onResume restarts both.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterStatusReceiver();
        stopProgressUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers the case where the service became bound while the fragment was paused and the
        // bound broadcast was missed.
        if (player == null) {
            player = SoundTuneServiceClient.getEngine();
        }
        registerStatusReceiver();
        updateUI();
        startProgressUpdates();
    }

    /**
     * Positions of views are only valid after layout, so transitions are built from a one-shot
     * global layout callback. It runs on the layout pass after onAfterViews or after a re-inflate.
     */
    private void setupLayoutListener() {
        View rootView = getView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // unregister listener
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // setup transitions
                setupTransitions();
                // apply the current panel state
                if (listener != null) {
                    // Applies the host's current panel state right away so the views match a
                    // collapsed or expanded panel instead of waiting for the next slide event.
                    onPanelStateChanged(listener.unregisterStateReceiver());
                }
            }
        });
    }

    /**
     * In driving mode the root uses the driving background color and the drag handle is replaced
     * by the driving text. Otherwise the normal color is used and the drag handle shows.
     */
    private void updateBackground() {
        // -- update layout depending on the driving state --
        boolean isDriving = isDriving();
        int bgcolor = (isDriving) ?
                R.color.colorPlayerBackgroundDriving : R.color.colorPlayerBackground;
        // minimized background color
        View dragLayer = (View)miniPlayerView.getParent();
        // Clears any background on the mini player's parent so that only the root's color shows
        // behind both panel forms.
        dragLayer.setBackgroundResource(0);
        getView().setBackgroundResource(bgcolor);
        // enable/disable drag/driving-menu
        dragButton.setVisibility((isDriving) ? View.INVISIBLE : View.VISIBLE);
        drivingText.setVisibility((isDriving) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Treated as not driving when no host is attached.
     */
    private boolean isDriving() {
        return (listener != null) && listener.handleDrivingState() == EngineState.RUNNING;
    }

    /**
     * Builds one transition per animated view. Each transition maps a view between its mini-layout
     * bounds and its full-layout bounds, both measured relative to root, or simply fades it with a
     * curve. The result depends on orientation and screen density, so it must be rebuilt after any
     * layout change.
     */
    private void setupTransitions() {
        View root = getView();
        // The layout callback can fire after the view is gone; without a root view no bounds can
        // be measured.
        if (root == null) {
            return;
        }

        // Fading views use curve parameter 0.15 in portrait and 0.2 in landscape; the shadow text
        // views use the Reverse curve type with 0.2 in both.
        boolean portrait = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        float density = getContext().getResources().getDisplayMetrics().density;

        // fading elements
        float fading = portrait ? 0.15f : 0.2f;
        ViewTransition.TransitionCurve fadingCurve = new ViewTransition.TransitionCurve(ViewTransition.TransitionCurve.CurveType.Normal, fading);
        dragTransition = new ViewTransition(dragButton)
                .withCurve(fadingCurve);
        primaryTimeTransition = new ViewTransition(primaryTimeText)
                .withCurve(fadingCurve);
        secondaryTimeTransition = new ViewTransition(secondaryTimeText)
                .withCurve(fadingCurve);
        moreTransition = new ViewTransition(moreButton)
                .withCurve(fadingCurve);

        // artwork image
        artworkTransition = new ViewTransition(artworkImage)
                .withBounds(new ViewTransition.ViewBoundsTransition(miniArtworkImage, artworkImage, root));

        // artwork over-dim
        artworkDimTransition = new ViewTransition(artworkDim)
                .withBounds(new ViewTransition.ViewBoundsTransition(miniArtworkDim, artworkDim, root))
                .withCurve(new ViewTransition.TransitionCurve(ViewTransition.TransitionCurve.CurveType.Reverse));

        // mini-song text
        songTransition = new ViewTransition(songText)
                .withCurve(fadingCurve);
        // The shadow title moves from the mini title's bounds to the full title's position, with
        // the Reverse curve type, while the full title itself only fades.
        shadowSongTransition = new ViewTransition(shadowSongText)
                .withBounds(new ViewTransition.ViewBoundsTransition(miniSongText, shadowSongText, root))
                .withCurve(new ViewTransition.TransitionCurve(ViewTransition.TransitionCurve.CurveType.Reverse, 0.2f));
        // mini-artist text
        artistTransition = new ViewTransition(artistText)
                .withCurve(fadingCurve);
        shadowArtistTransition = new ViewTransition(shadowArtistText)
                .withBounds(new ViewTransition.ViewBoundsTransition(miniArtistText, shadowArtistText, root))
                .withCurve(new ViewTransition.TransitionCurve(ViewTransition.TransitionCurve.CurveType.Reverse, 0.2f));
        // mini-through text
        throughTransition = new ViewTransition(throughText)
                .withCurve(fadingCurve);
        shadowThroughTransition = new ViewTransition(shadowThroughText)
                .withBounds(new ViewTransition.ViewBoundsTransition(miniThroughText, shadowThroughText, root))
                .withCurve(new ViewTransition.TransitionCurve(ViewTransition.TransitionCurve.CurveType.Reverse, 0.2f));

        // seek bar
        RectF seekBarBounds = ViewTransition.ViewBoundsTransition.boundsOf(miniProgressBar, root);
        // A negative inset grows the rectangle. For example, at density 3 the mini bar's bounds
        // extend by 21 px above and below, so the seek bar shrinks into a taller box than the thin
        // mini bar.
        seekBarBounds.inset(0, -7 * density);
        seekBarTransition = new ViewTransition(seekBar)
                .withBounds(new ViewTransition.ViewBoundsTransition(seekBarBounds, seekBar, root))
                .withListener(new ViewTransition.TransitionListener() {
                    // Separate curve just for the thumb, so the thumb fades independently of the
                    // bar's movement.
                    private ViewTransition.TransitionCurve curve = new ViewTransition.TransitionCurve(ViewTransition.TransitionCurve.CurveType.Normal, 0.2f);

                    @Override
                    public void onTransition(View view, float value) {
                        if (view instanceof SeekBar) {
                            SeekBar sb = (SeekBar) view;
                            float alpha = curve.evaluate(value);
                            // Maps the curve result from 0..1 to the 0..255 drawable alpha range;
                            // for example 0.5 gives Math.round(127.5) = 128.
                            int alphaValue = Math.round(255 * alpha);
                            Drawable drawable = sb.getThumb();
                            drawable.setAlpha(alphaValue);
                        }
                    }
                });

        rewindTransition = new ViewTransition(rewindButton)
                .withBounds(new ViewTransition.ViewBoundsTransition(miniRewindButton, rewindButton, root));
        forwardTransition = new ViewTransition(forwardButton)
                .withBounds(new ViewTransition.ViewBoundsTransition(miniForwardButton, forwardButton, root));
        // play button moves to the center between the mini rewind and forward buttons
        RectF playBounds = ViewTransition.ViewBoundsTransition.boundsOf(miniRewindButton, root);
        // Play bounds start as the union of the mini rewind and forward buttons. The union is then
        // inset sideways so it has the forward button's width, centred between the two.
        RectF forwardBounds = ViewTransition.ViewBoundsTransition.boundsOf(miniForwardButton, root);
        playBounds.union(forwardBounds);
        // Example: mini rewind spans x 100..140 and forward spans 200..240, so the union spans
        // 100..240 with width 140. The inset is (140-40)/2 = 50, which leaves 150..190, 40 px wide
        // and centred.
        playBounds.inset((playBounds.width() - forwardBounds.width()) / 2, 0);
        // The full play button shrinks into that computed centre box, with a Normal curve at 0.5.
        playTransition = new ViewTransition(playButton)
                .withCurve(new ViewTransition.TransitionCurve(ViewTransition.TransitionCurve.CurveType.Normal, 0.5f))
                .withBounds(new ViewTransition.ViewBoundsTransition(playBounds, playButton, root));
        // The shadow play button uses the mini play button's own bounds with the Reverse curve
        // type at 0.5, unlike the full play button above.
        shadowPlayTransition = new ViewTransition(shadowPlayButton)
                .withCurve(new ViewTransition.TransitionCurve(ViewTransition.TransitionCurve.CurveType.Reverse, 0.5f))
                .withBounds(new ViewTransition.ViewBoundsTransition(miniPlayButton, shadowPlayButton, root));
    }

    /**
     * Bound to both rewind variants by annotation and by rewindClickListener after a re-inflate.
     * The operation is reported to analytics before the skip is requested.
     */
    @Click({R.id.rewindButton, R.id.miniRewindButton})
    void onRewindClick(View view) {
        // Reported even when no engine is available and the skip that follows does nothing.
        AnalyticsReporter.getInstance().reportPlayOperation(AnalyticsReporter.PlayOperation.track_down);
        skipToPreviousTrack();
    }

    @Click({R.id.forwardButton, R.id.miniForwardButton})
    void onForwardClick(View view) {
        AnalyticsReporter.getInstance().reportPlayOperation(AnalyticsReporter.PlayOperation.track_up);
        skipToNextTrack();
    }


    @Click(R.id.moreButton)
    void onMoreClick(View view) {
        // no action for the more button
    }

    /**
     * refresh UI
     */
    public void refreshUi() {
        // Public entry point for the host to force a full refresh, for example after changes the
        // broadcasts do not cover.
        updateUI();
    }

    /**
     * Converts a 0..1 fraction of the bar into a position and seeks there. The time label updates
     * at once, without waiting for the next poll.
     */
    private void seekToFraction(float fraction) {
        if (player == null) {
            return;
        }
        int duration = player.getDuration();
        if (duration > 0) {
            // The cast truncates the product; for example duration 240 and fraction 0.25 give 60,
            // shown as "01:00".
            int positionSecs = (int) (duration * fraction);
            TextView timeText = primaryTimeText;
            if (timeText != null) {
                timeText.setText(formatTime(positionSecs));
            }
            seekPlayerTo(positionSecs);
        } else if (seekBar != null) {
            // With no known duration the seek cannot be mapped, so both bars snap back to the
            // start.
            seekBar.setProgress(0);
            miniProgressBar.setProgress(0);
        }
    }

    /**
     * Cancels the previous handler's loop before creating a new one, so repeated calls from
     * onResume and updateControls never leave two loops polling at once.
     */
    private void startProgressUpdates() {
        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
        // Requires progressThread to be started (onAttach) and not yet quit (onDetach).
        progressHandler = new Handler(progressThread.getLooper());
        progressHandler.post(progressRunnable);
    }

    private void stopProgressUpdates() {
        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressRunnable);
            // Nulling the handler also stops a run that is already executing, because the runnable
            // checks this field before reposting.
            progressHandler = null;
        }
    }

    /**
     * Runs on progressThread. While the player is open, it updates the views and reschedules
     * itself; it stops without rescheduling once the player is null or not open, and onResume or
     * updateControls must start it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Nothing is shown or rescheduled until the player has opened a source.
            if (player == null || !player.isPlayerOpened()) {
                return;
            }
            refreshProgressOnUi();
            if (progressHandler != null) {
                progressHandler.postDelayed(this, INTERVAL_PROGRESS);
            }
        }
    };

    /**
     * Compares the current thread with the main looper's thread.
     */
    private static boolean isMainThread() {
        return Thread.currentThread().equals(Looper.getMainLooper().getThread());
    }

    /**
     * Called both from the polling thread and from updateTrackInfo on the main thread. It updates
     * directly when already on the main thread and posts otherwise.
     */
    private void refreshProgressOnUi() {
        if (isMainThread()) {
            updateProgressViews();
        } else if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateProgressViews();
                }
            });
        }
    }

    /**
     * Reads position and duration from the player and writes both time labels and both bars. When
     * the duration is 0 or unknown, the labels are cleared and progress becomes 0.
     */
    private void updateProgressViews() {
        if (seekBar == null || miniProgressBar == null || primaryTimeText == null || secondaryTimeText == null || player == null) {
            return;
        }
        int positionSecs = player.getCurrentPosition();
        int durationSecs = player.getDuration();

        int positionText = 0;
        String positionTextStr = "";
        String durationTextStr = "";
        if (durationSecs > 0) {
            // Integer arithmetic with the multiplication done first, so the scaled value is not
            // truncated to 0. For example max 1000, position 90 and duration 360 give 250.
            positionText = seekBar.getMax() * positionSecs / durationSecs;
            positionTextStr = formatTime(positionSecs);
            durationTextStr = formatTime(durationSecs);
        }

        primaryTimeText.setText(positionTextStr);
        secondaryTimeText.setText(durationTextStr);

        // seek bar
        if (progressUpdatesEnabled) {
            // Skipped while the user is dragging so the thumb is not pulled away from the finger;
            // the time labels above still update.
            seekBar.setProgress(positionText);
            miniProgressBar.setProgress(positionText);
        }
    }

    /**
     * Runs once the generated code has bound the views. The engine may still be null here, in
     * which case the bound broadcast fills it in later and refreshes.
     */
    @AfterViews
    void onAfterViews() {
        if (player == null) {
            player = SoundTuneServiceClient.getEngine();
        }
        // setup layout-listener, so that layout-transition happens
        setupLayoutListener();
        // updateUI with a null player would only set the background, which the broadcast-driven
        // refresh does anyway.
        if (player != null) {
            updateUI();
        }
    }


    // main-player
    private void setPlayingState(boolean isPlaying) {
        // Keeps the checked state of all three play buttons in step, so each shows the same play
        // or pause symbol.
        miniPlayButton.setChecked(isPlaying);
        playButton.setChecked(isPlaying);
        shadowPlayButton.setChecked(isPlaying);
    }

    /**
     * Central refresh. It decides readiness, enables controls, shows either the transport controls
     * or the "through" message, fills in the track info and finally the background. Without an
     * engine only the background is updated.
     */
    private void updateUI() {
        if (player == null) {
            updateBackground();
            return;
        }
        SoundTuneClient client = SoundTuneServiceClient.getInstance();
        SourceType sourceType = client.getSourceMode();
        boolean notDriving = !isDriving();
        // A source that is not open is still treated as ready for the listed source types, so play
        // stays enabled and startPlayback can open it or hand over.
        boolean isPlayerReady = player.isPlayerOpened();
        if (!isPlayerReady) {
            if (sourceType == SourceType.UNKNOWN ||
                    sourceType == SourceType.STAND_ALONE ||
                    sourceType == SourceType.SP_OTHER_SOURCE ||
                    sourceType == SourceType.MIX_OTHER_SOURCE ) {
                isPlayerReady = true;
            }
        }
        Logger2.log(TAG, "_updateUI: sourceMode -> " + sourceType + ", isPlayerReady -> " + isPlayerReady);
        // enable/disable buttons
        playButton.setEnabled(isPlayerReady);
        // The shadow play button is always disabled here, while the full and mini play buttons
        // follow readiness.
        shadowPlayButton.setEnabled(false);
        miniPlayButton.setEnabled(isPlayerReady);
        rewindButton.setEnabled(isPlayerReady);
        miniRewindButton.setEnabled(isPlayerReady);
        forwardButton.setEnabled(isPlayerReady);
        miniForwardButton.setEnabled(isPlayerReady);

        // The through texts are also disabled in driving mode.
        throughText.setEnabled(isPlayerReady && notDriving);
        miniThroughText.setEnabled(isPlayerReady && notDriving);
        shadowThroughText.setEnabled(isPlayerReady && notDriving);

        // Once ready, skipping and seeking additionally need a current track, and seeking is also
        // blocked while driving.
        if (isPlayerReady) {
            setPlayingState(player.isPlayingState());
            boolean playable = !(player.getCurrentTrackInfo() == null);
            rewindButton.setEnabled(playable);
            miniRewindButton.setEnabled(playable);
            seekBar.setEnabled(playable && notDriving);
            miniProgressBar.setEnabled(playable && notDriving);
            forwardButton.setEnabled(playable);
            miniForwardButton.setEnabled(playable);
        }

        // Transport controls are hidden when there is no current track or when the source is
        // CAR_SOURCE or THROUGH.
        boolean notPlayableState = (player.getCurrentTrackInfo() == null);

        boolean isUncontrollableSourceMode =
                sourceType == SourceType.CAR_SOURCE || sourceType == SourceType.THROUGH;

        Logger2.log(TAG, "_updateUI: notPlayableState -> " + notPlayableState + ", isUncontrollableSourceMode -> " + isUncontrollableSourceMode);
        // INVISIBLE, not GONE, keeps the hidden controls' space in the layout.
        int visibility =
                notPlayableState || isUncontrollableSourceMode ?
                        View.INVISIBLE :
                        View.VISIBLE;

        playButton.setVisibility(visibility);
        shadowPlayButton.setVisibility(visibility);
        miniPlayButton.setVisibility(visibility);
        seekBar.setVisibility(visibility);
        miniProgressBar.setVisibility(visibility);
        rewindButton.setVisibility(visibility);
        miniRewindButton.setVisibility(visibility);
        forwardButton.setVisibility(visibility);
        miniForwardButton.setVisibility(visibility);
        if (primaryTimeText != null) {
            primaryTimeText.setVisibility(visibility);
            secondaryTimeText.setVisibility(visibility);
        }

        // The through texts take the controls' place and show either the source name or a
        // not-playing message; otherwise the track title, artist and artwork are filled in.
        if (visibility == View.INVISIBLE) {
            throughText.setVisibility(View.VISIBLE);
            miniThroughText.setVisibility(View.VISIBLE);
            shadowThroughText.setVisibility(View.VISIBLE);
            showNotPlaying(isUncontrollableSourceMode);
        } else {
            throughText.setVisibility(View.INVISIBLE);
            miniThroughText.setVisibility(View.INVISIBLE);
            shadowThroughText.setVisibility(View.INVISIBLE);
            updateTrackInfo();
        }

        // Runs on every path with an engine, as on the null-engine path, so the driving layout is
        // always current.
        updateBackground();
    }

    /**
     * Handles playback status changes: it syncs the play buttons and polls only while playing. For
     * CAR_SOURCE and THROUGH sources, it stops polling and leaves the buttons untouched.
     */
    private void updateControls() {
        SoundTuneClient client = SoundTuneServiceClient.getInstance();
        SourceType sourceType = client.getSourceMode();
        if (player != null && sourceType != SourceType.THROUGH && sourceType != SourceType.CAR_SOURCE) {
            boolean isPlaying = player.isPlayingState();
            setPlayingState(isPlaying);
            if (isPlaying) {
                startProgressUpdates();
            } else {
                stopProgressUpdates();
            }
        } else {
            stopProgressUpdates();
        }
    }

    private void updateTrackInfo() {
        SoundTuneClient client = SoundTuneServiceClient.getInstance();
        SourceType sourceType = client.getSourceMode();
        // These source types cannot show the engine's track, so the source name is shown instead.
        if (player == null || sourceType == SourceType.CAR_SOURCE || sourceType == SourceType.THROUGH) {
            showNotPlaying(true);
            return;
        }
        Track trackInfo = player.getCurrentTrackInfo();
        if (trackInfo != null) {
            setTitleText(trackInfo.getTitle());
            // The second line combines artist and album as "artist / album"; a null part appears
            // as the text "null".
            setArtistText(trackInfo.getArtist() + " / " + trackInfo.getAlbum());
            String path = trackInfo.getPath();
            int artSize = 300;
            // Artwork is loaded on the calling thread, the main thread here, at size 300, by album
            // id; when it fails the placeholder drawable is used for both images.
            Bitmap bitmap = ArtworkManager.loadArtwork(trackInfo.getAlbumId(), artSize);
            if (bitmap != null) {
                artworkImage.setImageBitmap(bitmap);
                miniArtworkImage.setImageBitmap(bitmap);
            } else {
                int artResource = R.drawable.no_artwork_large;
                artworkImage.setImageResource(artResource);
                miniArtworkImage.setImageResource(artResource);
            }
            // Seeking is re-allowed only when not driving, matching updateUI.
            boolean notDriving = !isDriving();
            seekBar.setEnabled(notDriving);
            miniProgressBar.setEnabled(notDriving);
        } else {
            showNotPlaying(false);
        }
        // Refreshes the times and bars at once instead of waiting up to one poll interval.
        refreshProgressOnUi();
    }

    /**
     * Programmatic setProgress calls pass fromUser as false, so polling never triggers a seek.
     * User changes seek only when not in a drag, which is handled on release instead.
     */
    @SeekBarProgressChange(R.id.seekBar)
    void onSeekProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && progressUpdatesEnabled) {
            seekTo(progress);
        }
    }

    /**
     * Moves both bars and seeks the player to the matching fraction.
     */
    private void seekTo(int progress) {
        setProgressValues(progress, true);
    }

    /**
     * Keeps the mini bar in step with the full one. update is false when only restoring the
     * display, as after rotation.
     */
    private void setProgressValues(int progress, boolean update) {
        seekBar.setProgress(progress);
        miniProgressBar.setProgress(progress);
        // Fraction of the bar's own max; for example progress 500 of 1000 seeks to half the
        // duration.
        if (update) {
            seekToFraction((float) progress / seekBar.getMax());
        }
    }

    /**
     * Formats a count as two-digit minutes and seconds. Minutes are not capped at 59: for example
     * 3725 gives 62 and 5, so "62:05".
     */
    private String formatTime(long time) {
        String output;
        long totalSecs = time;
        long minutes = totalSecs / 60;
        long seconds = totalSecs % 60;
        // Locale.ENGLISH keeps ASCII digits whatever the device locale is.
        output = String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
        return output;
    }

    /**
     * Clears artwork, title, artist, times and bars, and puts a message in the through texts. The
     * flag chooses between the current source mode's title and the generic not-playing string.
     */
    private void showNotPlaying(boolean isUncontrollableSourceMode) {
        int artResource = R.drawable.no_artwork_large;
        artworkImage.setImageResource(artResource);
        miniArtworkImage.setImageResource(artResource);
        String title;
        // Looks up the title resource for the current source mode through
        // AudioRouteFragment.SourceMode.
        if (isUncontrollableSourceMode) {
            int resId = AudioRouteFragment.SourceMode.fromRouteType(SoundTuneServiceClient.getInstance().getSourceMode()).getTitle();
            title = getString(resId);
        } else {
            title = getString(R.string.player_not_playing);
        }
        setTitleText("");
        setArtistText("");
        throughText.setText(title);
        miniThroughText.setText(title);
        shadowThroughText.setText(title);
        if (primaryTimeText != null) {
            primaryTimeText.setText("");
            secondaryTimeText.setText("");
        }
        // Both bars are reset together, based only on the full seek bar's reference.
        if (seekBar != null) {
            seekBar.setProgress(0);
            miniProgressBar.setProgress(0);
        }
    }

    /**
     * Writes the title to the mini, full and shadow views so that every panel form shows the same
     * text.
     */
    private void setTitleText(String title) {
        miniSongText.setText(title);
        songText.setText(title);
        shadowSongText.setText(title);
    }

    /**
     * Same three-way write as the title, for the artist line.
     */
    private void setArtistText(String artist) {
        miniArtistText.setText(artist);
        artistText.setText(artist);
        shadowArtistText.setText(artist);
    }

    /**
     * No-op without an engine; the position comes from seekToFraction.
     */
    private void seekPlayerTo(int positionSecs) {
        if (player == null) {
            return;
        }
        player.seekTo(positionSecs);
    }

    /**
     * Bound to all three play buttons. The choice between play and pause comes from the engine's
     * current state, not from the button's checked state.
     */
    @Click({R.id.playButton, R.id.miniPlayButton, R.id.shadowPlayButton})
    void onPlayPauseClick(View view) {
        if (player == null) {
            return;
        }
        boolean isPlaying = player.isPlayingState();
        // The buttons flip at once. updateControls later sets them from the engine again when the
        // playback status broadcast arrives.
        setPlayingState(!isPlaying);
        if (isPlaying) {
            AnalyticsReporter.getInstance().reportPlayOperation(AnalyticsReporter.PlayOperation.pause);
            pausePlayback();
        } else {
            AnalyticsReporter.getInstance().reportPlayOperation(AnalyticsReporter.PlayOperation.play);
            startPlayback();
        }
    }

    /**
     * For SP_OTHER_SOURCE and MIX_OTHER_SOURCE this only calls unbindAll and does not start the
     * engine. For genuine, UNKNOWN or STAND_ALONE sources it also opens the current source and
     * starts play. Any other source type does nothing.
     */
    private void startPlayback() {
        if (player != null) {
            SoundTuneClient client = SoundTuneServiceClient.getInstance();
            SourceType sourceType = client.getSourceMode();

            if (sourceType == SourceType.SP_OTHER_SOURCE || sourceType == SourceType.MIX_OTHER_SOURCE) {
                client.unbindAll();
            } else if (sourceType.isGenuine() || sourceType == SourceType.UNKNOWN ||
                    sourceType == SourceType.STAND_ALONE) {
                // The source is opened first, and play2 is called only if opening left the player
                // open and it is not already playing.
                client.unbindAll();
                player.openCurrentSource();
                if (player.isPlayerOpened() && !player.isPlayingState()) {
                    player.play2();
                }
            }
        }
    }

    /**
     * No-op without an engine.
     */
    private void pausePlayback() {
        if (player != null) {
            player.pause2();
        }
    }

    /**
     * No-op without an engine; called after the rewind click is reported.
     */
    private void skipToPreviousTrack() {
        if (player != null) {
            player.skipToPreviousTrack();
        }
    }

    /**
     * No-op without an engine; called after the forward click is reported.
     */
    private void skipToNextTrack() {
        if (player != null) {
            player.skipToNextTrack();
        }
    }

    /**
     * Exactly one panel form is visible at a time: the mini form when collapsed, the full form
     * otherwise.
     */
    private void setPanelVisibility(boolean collapsed) {
        miniPlayerView.setVisibility(collapsed ? View.VISIBLE : View.INVISIBLE);
        maxPlayerView.setVisibility(collapsed ? View.INVISIBLE : View.VISIBLE);
    }

    // panel-state-change-listener
    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState newState) {
        // HIDDEN counts as collapsed. During DRAGGING the offset is left to onPanelSlide; every
        // other state snaps the transitions to 0 when collapsed or 1 otherwise, so ANCHORED also
        // shows the full layout.
        boolean collapsed = ((newState == SlidingUpPanelLayout.PanelState.COLLAPSED) ||
                newState == SlidingUpPanelLayout.PanelState.HIDDEN);
        setPanelVisibility(collapsed);
        if (newState != SlidingUpPanelLayout.PanelState.DRAGGING) {
            float offset = collapsed ? 0.0f : 1.0f;
            onPanelSlide(offset);
        }
        // Only EXPANDED and COLLAPSED are reported as resizes; other states send nothing.
        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            AnalyticsReporter.getInstance().reportMiniPlayerResize(AnalyticsReporter.MiniPlayerSize.maximize);
        } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            AnalyticsReporter.getInstance().reportMiniPlayerResize(AnalyticsReporter.MiniPlayerSize.minimize);
        }
    }

    /**
     * Drives every transition from the slide offset, from 0 when collapsed to 1 when expanded. An
     * offset outside 0..1 only shows the mini form and leaves the transitions unchanged.
     */
    public void onPanelSlide(float offset) {
        if (offset < 0.0f || offset > 1.0f) {
            // out of range
            setPanelVisibility(true);
            return;
        } else if (offset > 0.0f) {
            // At exactly 0 the visibility is left as it was, so a state change is what switches
            // back to the mini form.
            setPanelVisibility(false);
        }

        // The driving text is shown only when fully expanded, with no fade in between.
        drivingText.setAlpha((offset >= 1.0f) ? 1.0f : 0.0f);

        // Each transition may still be null before the first layout pass has run setupTransitions.
        if (dragTransition != null) {
            dragTransition.update(offset);
        }
        if (primaryTimeTransition != null) {
            primaryTimeTransition.update(offset);
        }
        if (secondaryTimeTransition != null) {
            secondaryTimeTransition.update(offset);
        }
        if (moreTransition != null) {
            moreTransition.update(offset);
        }
        if (artworkTransition != null) {
            artworkTransition.update(offset);
        }
        if (artworkDimTransition != null) {
            artworkDimTransition.update(offset);
        }
        if (songTransition != null) {
            songTransition.update(offset);
        }
        if (shadowSongTransition != null) {
            shadowSongTransition.update(offset);
        }
        if (artistTransition != null) {
            artistTransition.update(offset);
        }
        if (shadowArtistTransition != null) {
            shadowArtistTransition.update(offset);
        }
        if (throughTransition != null) {
            throughTransition.update(offset);
        }
        if (shadowThroughTransition != null) {
            shadowThroughTransition.update(offset);
        }
        if (seekBarTransition != null) {
            seekBarTransition.update(offset);
        }
        if (rewindTransition != null) {
            rewindTransition.update(offset);
        }
        if (forwardTransition != null) {
            forwardTransition.update(offset);
        }
        if (playTransition != null) {
            playTransition.update(offset);
        }
        if (shadowPlayTransition != null) {
            shadowPlayTransition.update(offset);
        }
    }
}
