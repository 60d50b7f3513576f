/*
 * Builds its only view in code, a centred text that closes the activity when tapped; no layout
 * resource is used.
 */
package jp.selvedex.mle.soundtune.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import jp.selvedex.mle.soundtune.R;

/**
 * The driving overlay, opened from the playground's panel screen: a full-screen note that the app
 * is not to be operated while driving. A tap closes it.
 */
@SuppressLint("Registered")
public final class DrivingOverlayActivity_ extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView messageText = new TextView(this);
		messageText.setGravity(Gravity.CENTER);
		messageText.setText(R.string.alert_title_do_not_touch_while_driving);
		messageText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// finish returns to the screen below, which stays as it was.
				finish();
			}
		});
		// setContentView with a bare view fills the content area, so a tap anywhere on the screen
		// reaches the listener.
		setContentView(messageText);
	}
}
