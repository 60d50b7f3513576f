/*
 * Demo screen for the playback engine obtained from SoundTuneServiceClient: it shows the current
 * track's title, album art and play range, and offers play/pause, skip and seek controls. init
 * runs once the views are bound; it checks the storage permission and builds the first UI state.
 * While resumed, a broadcast receiver refreshes the controls when the track, source mode or
 * playback status changes. A main-looper Handler polls the player every 300 ms to redraw the
 * status line and seek bar, and only runs while the handler field is non-null. The nested
 * PlayRangeBar paints the in, mix and out points of the current track as coloured segments.
 */
package jp.selvedex.mle.soundtune.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.selvedex.mle.pmg.player.data.PlayRange;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.convert.AlbumArtExtractor;
import jp.selvedex.mle.soundtune.convert.ToastUtils;
import jp.selvedex.mle.soundtune.model.media.Track;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.player.PlaybackController;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@SuppressLint("Registered")
@EActivity(R.layout.activity_pmg_demo)
public class PmgDemoActivity extends AppCompatActivity {

	public static final String TAG = PmgDemoActivity.class.getSimpleName();

	/**
	 * READ_MEDIA_AUDIO on API 33 and above, READ_EXTERNAL_STORAGE below; this one name is used for
	 * the check, the rationale test and every request.
	 */
	private static String storagePermission = (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT)
			? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;


	@ViewById(R.id.imageView2) ImageView albumArt;
	@ViewById(R.id.titleText) TextView titleText;
	@ViewById(R.id.titleText2) TextView subtitleText;
	@ViewById(R.id.prevButton) Button prevButton;
	@ViewById(R.id.playButton) CompoundButton playButton;
	@ViewById(R.id.nextButton) Button nextButton;
	/**
	 * Its progress, secondary and tertiary values hold the track's in, mix and out points, scaled
	 * to getMax() in updateTrackInfo.
	 */
	@ViewById(R.id.progressBar) PlayRangeBar progressBar;
	@ViewById(R.id.seekBar) SeekBar seekBar;
	@ViewById(R.id.statusText) TextView statusText;

	private PlaybackController playback;
	private Handler handler;
	/**
	 * A String.format pattern with nine %s slots and the three bar colours already filled in;
	 * built once in init and shared by updateHeader and updatePosition.
	 */
	private String headerFormat;

	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts that arrive while paused
	 * are never seen; the other registered actions fall through the switch unhandled.
	 */
	private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null)
				return;

			switch (action) {
				case "ACTION_CURRENTTRACK_UPDATED":
					updateControls();
					break;
				case "ACTION_ASP_SOURCE_MODE_UPDATED":
					updateControls();
					break;
				case "ACTION_PLAYBACKSTATUS_UPDATED":
					onPlaybackStatusUpdated();
					break;
			}
		}
	};

	/**
	 * Starts the 300 ms polling when the player reports playing and stops it otherwise, then draws
	 * the position once so the display is current even when polling has just stopped.
	 */
	private void onPlaybackStatusUpdated() {
		if (playback.player.isPlaying()) {
			playButton.setChecked(true);
			startPositionUpdates();
		}
		else {
			stopPositionUpdates();
			playButton.setChecked(false);
		}
		updatePosition();
	}

	/**
	 * シークバー操作時の処理。
	 *
	 * ユーザの操作に応じて再生位置をシークする。
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		// True between onStartTrackingTouch and onStopTrackingTouch, so progress changes during a
		// drag do not seek and only the final release position does.
		private boolean userSeeking = false;

		/**
		 * 指定した割合の位置に対応する時間にシークする。
		 *
		 * @param fraction 現在の再生楽曲の長さに対するシーク先の割合（0～1）
		 */
		private void seekToFraction(float fraction) {
			int musicId = playback.player.getCurrentMusicID();
			if (musicId == -1) {
				/* 無効IDの場合は何もせずに終了 */
				return;
			}

			// 対応する時刻を計算してシーク
			int seekTime = (int)(playback.player.getDuration(musicId) * fraction);
			// For example, progress 50 of max 100 on a 240000 ms track gives fraction 0.5 and a
			// seek to 120000 ms.
			seekTo(seekTime);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Taps and key presses report fromUser without a touch drag, so they seek at once;
			// drag updates are deferred to onStopTrackingTouch.
			if (fromUser && !userSeeking) {
				seekToFraction((float)progress / seekBar.getMax());
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			userSeeking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			userSeeking = false;
			seekToFraction((float)seekBar.getProgress() / seekBar.getMax());
		}
	};

	/**
	 * Re-posts itself every 300 ms. A null handler ends the chain, which happens after
	 * stopPositionUpdates, and so does a player that is no longer opened.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// Updates stopped or player not opened.
			if (handler == null || !playback.isPlayerOpened()) {
				return;
			}
			updatePosition();
			handler.postDelayed(this, 300);
		}
	};

	@Click(R.id.playButton)
	public void playButtonClicked(View v) {
		// CompoundButton toggles its checked state before the click listener runs, so checked here
		// means the user just asked to play.
		if (((CompoundButton)v).isChecked()) {
			onPlayClicked();
		} else {
			onPauseClicked();
		}
		updateControls();
	}

	@Click({R.id.nextButton, R.id.prevButton})
	public void onSkipButtonClicked(Button btn) {
		// Any button other than prevButton is treated as the next button.
		if (btn.equals(prevButton)) {
			onTrackDownClicked();
		}
		else {
			onTrackUpClicked();
		}
	}

	@AfterViews
	public void init() {
		// The engine must be set before anything below, because the permission path and initUi
		// both read playback.
		this.playback = SoundTuneServiceClient.getEngine();

		seekBar.setOnSeekBarChangeListener(seekBarListener);

		// The colours are read from the bar's tint lists, so the status line's coloured times
		// match the bar segments.
		buildHeaderFormat(progressBar.getInColor(),
				progressBar.getMixColor(),
				progressBar.getOutColor());

		// The result is ignored: initUi runs either way, and the permission callback calls initUi
		// again once access is granted.
		checkStoragePermission();
		initUi();
	}

	/**
	 * 権限のチェックメソッド
	 */
	private boolean checkStoragePermission() {
		// ストレージの権限が設定されているかチェック
		if (ContextCompat.checkSelfPermission(
				this, storagePermission)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission))
			{
				// パーミッション設定を促すダイアログを表示
				showPermissionRationale();
			}
			else
			{
				// パーミッション設定を促すダイアログを表示
				ActivityCompat.requestPermissions(this,
						new String[]{storagePermission},
						1);
			}
			// False means a request or rationale dialog is now pending, and its answer arrives in
			// onRequestPermissionsResult under request code 1.
			return false;
		}

		return true;
	}


	@Override
	protected void onStart(){
		// Android 13 以降の場合、storagePermissionを再設定
		if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT){
			// Makes sure the permission name matches the running API level before the activity
			// becomes visible.
			storagePermission = Manifest.permission.READ_MEDIA_AUDIO;
		}

		super.onStart();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		switch(requestCode){
			case 1: {
				// An empty grantResults array, as when the request is interrupted, falls into the
				// denied branch.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// 許可された
					initUi();
				} else {
					// When no rationale is to be shown, the request can no longer be displayed, so
					// the toast asks for the permission in Settings and the activity closes.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission)) {
						// パーミッション設定を促すダイアログを表示
						showPermissionRationale();
					} else {
						showToast("Grant me 'STORAGE' permission in Settings/App/ASP");
						// もう表示しない にチェックがついた、あるいは設定ダイアログを表示できない場合
						// パーミッション設定を変えてもらう必要がある
						// アプリを終了する
						finish();
					}
				}
				return;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	// パーミッション設定を促すダイアログを表示
	private void showPermissionRationale(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("About permission");
		dialog.setMessage("This demo requires permission to read storage to access song files.");
		// OK repeats the request with the same code 1, so the answer returns to
		// onRequestPermissionsResult.
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// パーミッションをリクエストするダイアログを再び表示
				ActivityCompat.requestPermissions(PmgDemoActivity.this,
						new String[]{storagePermission}, 1);
			}
		});
		// Cancel closes the activity without requesting again.
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// 処理を中断する場合
				finish();
			}
		});
		AlertDialog dialog1 = dialog.create();
		dialog1.show();
	}

	/**
	 * Resets the title and seek bar, then lets updateControls and updateTrackInfo overwrite them
	 * when a track is loaded. It also writes the column header and starts polling, which replaces
	 * any handler already running.
	 */
	private void initUi() {
		showNoSongState();
		updateControls();
		updateHeader();
		setPositionUpdating(true);
	}

	private void showNoSongState() {
		titleText.setText("No song");
		seekBar.setProgress(0);
	}

	@SuppressLint("SetTextI18n")
	private void updateControls() {
		// When the player is not opened, all three buttons stay disabled and the checked state,
		// seek bar enabling and bar visibility are left as they were.
		boolean isOpened = playback.isPlayerOpened();

		prevButton.setEnabled(isOpened);
		nextButton.setEnabled(isOpened);
		playButton.setEnabled(isOpened);

		// プレイヤーが開かれている場合のみ有効
		if (isOpened) {
			playButton.setChecked(playback.player.isPlaying());
			// With shuffle on, previous is disabled; with repeat on, next is disabled.
			prevButton.setEnabled(!playback.isShuffleEnabled());
			nextButton.setEnabled(!playback.isRepeatEnabled());

			seekBar.setEnabled(true);
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}

		updateTrackInfo();

		// Car Source Mode
		int visibleValue = View.VISIBLE;
		// Runs after the opened branch, so in car source mode the seek bar, range bar and skip
		// buttons are hidden even when a track is open. The title set by updateTrackInfo is also
		// replaced with "Car Source Mode".
		SourceType sourceType = SoundTuneServiceClient.getInstance().getSourceMode();
		if (sourceType == SourceType.CAR_SOURCE) {
			visibleValue = View.INVISIBLE;
		}
		seekBar.setVisibility(visibleValue);
		progressBar.setVisibility(visibleValue);
		prevButton.setVisibility(visibleValue);
		nextButton.setVisibility(visibleValue);
		if (visibleValue == View.INVISIBLE) {
			albumArt.setImageBitmap(null);
			titleText.setText("Car Source Mode");
		}
	}

	private void updateTrackInfo() {
		int musicId = playback.player.getCurrentMusicID();
		Track currentTrack = playback.getCurrentTrackInfo();
		// Both a valid ID (not -1) and track info are required; otherwise the title shows the
		// source mode's name instead.
		if (musicId != -1 && currentTrack != null) {
			String titleText = currentTrack.getArtist() + "/" + currentTrack.getTitle();
			this.titleText.setText(titleText);

			// AlbumArt
			byte[] albumArt = AlbumArtExtractor.extractAlbumArt(playback.player.getMusicPath(musicId), Bitmap.CompressFormat.PNG, 100);
			// A null result, meaning no art was extracted, clears the image so the previous
			// track's art is not left on screen.
			if (albumArt != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(albumArt, 0, albumArt.length);
				this.albumArt.setImageBitmap(bitmap);
			}
			else {
				this.albumArt.setImageBitmap(null);
			}

			// Converted to whole seconds so the range points, also truncated to seconds, scale
			// against the same unit.
			int totalDuration = playback.player.getDuration(musicId) / 1000;
			PlayRange playRange = playback.player.getCurrentMusicPlayRange();
			if (totalDuration > 0 && playRange != null && progressBar != null) {
				int progressMax = progressBar.getMax();
				// Multiplication happens before division in int arithmetic. Example: in point
				// 30000 ms, max 100, length 240 s gives 30 * 100 / 240 = 12.
				progressBar.setProgress((int)(playRange.getInPoint() / 1000) * progressMax / totalDuration);
				progressBar.setSecondaryProgress((int)(playRange.getMixPoint() / 1000) * progressMax / totalDuration);
				progressBar.setTertiaryProgress((int)(playRange.getOutPoint() / 1000) * progressMax / totalDuration);
			}
		}
		else {
			// Reached when there is no current music ID or track info.
			SourceType sourceType = SoundTuneServiceClient.getInstance().getSourceMode();
			titleText.setText(sourceType.toString());
		}
	}

	private void updateHeader() {
		// The same header string is passed to the two-argument Html.fromHtml (flags 0) on API S
		// and above and to the one-argument form below that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			String headerText = String.format(Locale.ENGLISH,
					headerFormat, "#", "#", "Position", "Length", "InPoint", "MixPoint", "OutPoint", "PlayStatus", "EndStatus");
			statusText.setText(Html.fromHtml(headerText, 0), TextView.BufferType.SPANNABLE);
		}
		else {
			String headerText = String.format(Locale.ENGLISH,
					headerFormat, "#", "#", "Position", "Length", "InPoint", "MixPoint", "OutPoint", "PlayStatus", "EndStatus");
			statusText.setText(Html.fromHtml(headerText), TextView.BufferType.SPANNABLE);
		}
	}

	private void updatePosition() {
		int musicId = playback.player.getCurrentMusicID();
		if (musicId != -1) {
			int trackNo = playback.player.getCurrentTrackNo();
			int currentTime = playback.player.getCurrentPosition();
			int musicLength = playback.player.getDuration(musicId);
			PlayRange playRange = playback.player.getCurrentMusicPlayRange();
			PlayerStatus playerStatus = playback.player.getPlayerStatus();
			PlayerStatus.PlayStatus playStatus = playerStatus.getPlayStatus();
			PlayerStatus.PlayEndStatus playEndStatus = playerStatus.getPlayEndStatus();

			// Each of the three range points shows as 00:00 when the player has no play range.
			long inPoint = 0L;
			long mixPoint = 0L;
			long outPoint = 0L;
			if (playRange != null) {
				inPoint = playRange.getInPoint();
				mixPoint = playRange.getMixPoint();
				outPoint = playRange.getOutPoint();
			}

			String currentTimeString;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				currentTimeString = String.format(Locale.ENGLISH, headerFormat,
						String.valueOf(trackNo), String.valueOf(musicId),
						formatTime(currentTime), formatTime(musicLength),
						formatTime(inPoint), formatTime(mixPoint), formatTime(outPoint),
						playStatus.toString(), playEndStatus.toString());
				statusText.setText(Html.fromHtml(currentTimeString, 0), TextView.BufferType.SPANNABLE);
			} else {
				currentTimeString = String.format(Locale.ENGLISH, headerFormat,
						String.valueOf(trackNo), String.valueOf(musicId),
						formatTime(currentTime), formatTime(musicLength),
						formatTime(inPoint), formatTime(mixPoint), formatTime(outPoint),
						playStatus.toString(), playEndStatus.toString());
				statusText.setText(Html.fromHtml(currentTimeString), TextView.BufferType.SPANNABLE);
			}
			if (musicLength > 0) {
				// Example: max 1000, position 60000 ms, length 240000 ms sets progress 250. The
				// length check avoids dividing by zero.
				seekBar.setProgress(seekBar.getMax() * currentTime / musicLength);
			}
		}
	}

	private void onPlayClicked() {
		SourceType sourceType = SoundTuneServiceClient.getInstance().getSourceMode();
		// UNKNOWN and STAND_ALONE unbind all connections and then play. SP_OTHER_SOURCE and
		// MIX_OTHER_SOURCE only unbind without starting playback. Any other source plays directly.
		if (sourceType == SourceType.UNKNOWN || sourceType == SourceType.STAND_ALONE
				|| sourceType == SourceType.SP_OTHER_SOURCE || sourceType == SourceType.MIX_OTHER_SOURCE) {
			SoundTuneServiceClient.getInstance().unbindAll();
			if (sourceType == SourceType.UNKNOWN || sourceType == SourceType.STAND_ALONE) {
				playback.play2();
			}
		}
		else {
			playback.play2();
		}
		logStatus("play");
	}

	private void onPauseClicked() {
		playback.pause2();
		logStatus("pause");
	}

	private void onTrackUpClicked() {
		playback.skipToNextTrack();
		logStatus("trackUp");
	}

	private void onTrackDownClicked() {
		playback.skipToPreviousTrack();
		logStatus("trackDown");
	}

	@Override
	protected void onResume() {
		super.onResume();

		registerPlaybackReceiver();
		// Restarts polling on return, because the receiver may have missed status changes while
		// paused.
		if (playback.isPlayingState()) {
			startPositionUpdates();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		// Mirrors the registration in onResume; polling keeps running until onDestroy or a
		// non-playing status.
		unregisterPlaybackReceiver();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		stopPositionUpdates();
		super.onDestroy();
	}

	private void registerPlaybackReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_ASP_CONNECTION_STATUS_UPDATED");
		filter.addAction("ACTION_ASP_SOURCE_MODE_UPDATED");
		filter.addAction("ACTION_IS_PREPAREDTOPLAY_UPDATED");
		filter.addAction("ACTION_PLAYBACKSTATUS_UPDATED");
		filter.addAction("ACTION_MIXSTYLE_UPDATED");
		filter.addAction("ACTION_REPEATMODE_UPDATED");
		filter.addAction("ACTION_CURRENTTRACK_UPDATED");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			// API 34 and above require an export flag on runtime receivers; RECEIVER_NOT_EXPORTED
			// limits delivery to broadcasts from this app.
			registerReceiver(playbackReceiver, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(playbackReceiver, filter);
		}
	}

	private void unregisterPlaybackReceiver() {
		unregisterReceiver(playbackReceiver);
	}

	private void startPositionUpdates() {
		// Clears any running chain before starting a new one, so only one positionUpdater loop is
		// posted.
		stopPositionUpdates();
		setPositionUpdating(true);
	}

	private void stopPositionUpdates() {
		setPositionUpdating(false);
	}

	private void setPositionUpdating(boolean isActive) {
		if (isActive) {
			// The old handler's pending runnable is removed before the field is replaced;
			// otherwise it would keep firing as a second loop.
			if (handler != null)
				handler.removeCallbacks(positionUpdater);

			// A fresh main-looper handler: run() compares against this field, so nulling it in the
			// else branch is what stops the loop.
			handler = new Handler(Looper.getMainLooper());
			handler.post(positionUpdater);
		}
		else if (handler != null) {
			handler.removeCallbacks(positionUpdater);
			handler = null;
		}
	}

	private void showToast(String text) {
		ToastUtils.showToast(this, text, Toast.LENGTH_LONG);
	}

	private void buildHeaderFormat(int inColor, int mixColor, int outColor) {
		// %% becomes a literal % and leaves nine %s slots, while each %06x takes a colour with the
		// alpha byte masked off, e.g. 0xFF336699 becomes 336699.
		this.headerFormat = String.format(Locale.ENGLISH,
				"Track %%s, ID %%s | %%s/%%s (<font color='#%06x'>%%s~</font><font color='#%06x'>%%s~</font><font color='#%06x'>%%s</font>) | %%s, %%s",
				inColor & 0x00ffffff,
				mixColor & 0x00ffffff,
				outColor & 0x00ffffff);
	}

	/**
	 * Minutes wrap at 60 and hours are dropped: 125000 ms gives "02:05", and 3725000 ms (1 h 2 min
	 * 5 s) also gives "02:05".
	 */
	private String formatTime(long milliseconds) {
		return String.format(Locale.ENGLISH, "%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(milliseconds) % 60,
				TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60);
	}

	private void seekTo(int time) {
		// time is in milliseconds of the current track, as computed in seekToFraction.
		playback.player.seek(time);
		logStatus("seek: " + formatTime(time));
	}

	private void logStatus(String statusText) {
		// Logs the action together with the player's play status read after the action, for
		// example "play (…)", under TAG.
		PlayerStatus.PlayStatus playStatus = this.playback.player.getPlayerStatus().getPlayStatus();
		statusText = String.format(Locale.ENGLISH, "\n%s (%s)", statusText, playStatus.toString());
		AspLog.logDebug(TAG, statusText);
	}

	/**
	 * Progress bar that adds a third value and paints four segments using colours taken from its
	 * own tint lists.
	 */
	public static class PlayRangeBar extends ProgressBar {

		private int tertiaryProgress = 0;

		public PlayRangeBar(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * The in colour comes from the secondary progress tint; when no tint is set, 0 (fully
		 * transparent) is returned, and the same holds for the other two getters.
		 */
		public int getInColor() {
			if (this.getSecondaryProgressTintList() != null) {
				return this.getSecondaryProgressTintList().getDefaultColor();
			}
			return 0;
		}

		/**
		 * The mix colour comes from the progress background tint.
		 */
		public int getMixColor() {
			if (this.getProgressBackgroundTintList() != null) {
				return this.getProgressBackgroundTintList().getDefaultColor();
			}
			return 0;
		}

		/**
		 * The out colour comes from the progress tint.
		 */
		public int getOutColor() {
			if (this.getProgressTintList() != null) {
				return this.getProgressTintList().getDefaultColor();
			}
			return 0;
		}

		@Override
		protected synchronized void onDraw(Canvas canvas) {
			canvas.save();
			canvas.translate((float)getPaddingLeft(), (float)getPaddingTop());

			Rect progress = getProgressDrawable().copyBounds();
			Path path = new Path();
			// Clipping to a rounded rectangle whose radius is half the bar height gives the bar
			// fully rounded ends.
			float radius = ((float)progress.height()) / 2;
			path.addRoundRect(new RectF(progress), radius, radius, Path.Direction.CW);
			canvas.clipPath(path);

			Rect barRect = new Rect();
			int maxValue = getMax();

			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL_AND_STROKE);

			// Each value is scaled to pixels, e.g. width 200, max 100, progress 12 gives 24 px.
			// The segments assume progress ≤ secondary ≤ tertiary, i.e. in ≤ mix ≤ out.
			int progressX = progress.width() * this.getProgress() / maxValue;
			int secondaryProgressX = progress.width() * this.getSecondaryProgress() / maxValue;
			int tertiaryProgressX = progress.width() * this.tertiaryProgress / maxValue;

			// OUT
			barRect.set(progress.left,
					progress.top,
					progress.left + progressX,
					progress.bottom);
			// From the start to the in point, painted in the out colour.
			paint.setColor(this.getOutColor());
			canvas.drawRect(barRect, paint);

			// IN
			barRect.set(progress.left + progressX,
					progress.top,
					progress.left + secondaryProgressX,
					progress.bottom);
			// From the in point to the mix point, painted in the in colour.
			paint.setColor(this.getInColor());
			canvas.drawRect(barRect, paint);

			// MIX
			barRect.set(progress.left + secondaryProgressX,
					progress.top,
					progress.left + tertiaryProgressX,
					progress.bottom);
			// From the mix point to the out point, painted in the mix colour.
			paint.setColor(this.getMixColor());
			canvas.drawRect(barRect, paint);

			// OUT
			barRect.set(progress.left + tertiaryProgressX,
					progress.top,
					progress.right,
					progress.bottom);
			// From the out point to the right edge, painted in the out colour again.
			paint.setColor(this.getOutColor());
			canvas.drawRect(barRect, paint);

			canvas.restore();
		}

		/**
		 * Not stored by ProgressBar itself, so invalidate is needed for onDraw to pick up the new
		 * value.
		 */
		public void setTertiaryProgress(int tertiaryProgress) {
			this.tertiaryProgress = tertiaryProgress;
			this.invalidate();
		}
	}
}
