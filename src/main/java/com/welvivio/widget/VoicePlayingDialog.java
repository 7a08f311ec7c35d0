/*
 * A dialog that plays an audio file through the shared AudioUtils player and shows a seek bar,
 * elapsed and total time, a pause button and a close button. show(file) opens it: an empty path
 * shows only the message text, otherwise playback starts and, once prepared, the controls appear
 * and timeTask refreshes them every second. Dismissing stops the timer and the playback, and
 * dragging the seek bar seeks the player.
 */
package com.welvivio.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.util.AudioUtils;
import com.welvivio.util.ConvertUtils;
import com.welvivio.util.DeviceUtils;
import com.welvivio.util.TimeUtils;

public class VoicePlayingDialog extends Dialog {

	/**
	 * Private, so callers use the one-context constructor, which applies the style and builds the
	 * content.
	 */
	private VoicePlayingDialog(Context context, int theme) {
		super(context, theme);
	}

	private VoicePlayingDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	SeekBar seek_sb;
	TextView time1;
	TextView time2;
	Button stop_bt;
	Button close_bt;
	TextView tv;

	public VoicePlayingDialog(Context context) {
		this(context, R.style.StyleVoiceDialog);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		getWindow().setGravity(Gravity.CENTER); // 此处可以设置dialog显示的位置
		// Width is the screen width minus 20 dp and height one fifth of the screen height; a 1920
		// px tall screen gives 384 px.
		setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_voice_playing, null), new FrameLayout.LayoutParams(DeviceUtils.getScreenWidth(context)-ConvertUtils.dip2px(getContext(), 20), DeviceUtils.getScreenHeight(context)/5, Gravity.CENTER));
		
		seek_sb=(SeekBar) findViewById(R.id.seek_sb);
		time1=(TextView) findViewById(R.id.time1);
		time2=(TextView) findViewById(R.id.time2);
		stop_bt=(Button) findViewById(R.id.stop_bt);
		close_bt=(Button) findViewById(R.id.close_bt);
		tv=(TextView) findViewById(R.id.tv);

		
		// Removes timeTask, which otherwise reposts itself forever, and stops the audio.
		setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				handler.removeCallbacksAndMessages(null);
				AudioUtils.getInstance().stopPlay();
			}
		});
		
		seek_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags seek, so setProgress calls from timeTask do not feed back into
				// the player.
				if(fromUser){
					AudioUtils.getInstance().seek(progress, time1);
				}
			}
		});
		
		stop_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AudioUtils.getInstance().resume(stop_bt);
			}
		});
		
		close_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 dismiss();
			}
		});
	}

	/**
	 * Runs timeTask on the looper of the thread that built the dialog.
	 */
	Handler handler = new Handler();
	
	public void show(String file) {
		super.show();
		// Clears a timer left from an earlier show so only one update loop runs.
		handler.removeCallbacksAndMessages(null);
		// A null or empty path shows only the text view and plays nothing.
		if(TextUtils.isEmpty(file)){
			seek_sb.setVisibility(View.GONE);
			time1.setVisibility(View.GONE);
			time2.setVisibility(View.GONE);
			stop_bt.setVisibility(View.GONE);
			close_bt.setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
		}else{
			AudioUtils.getInstance().playAudio(file,VoicePlayingDialog.this, new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					seek_sb.setVisibility(View.VISIBLE);
					time1.setVisibility(View.VISIBLE);
					time2.setVisibility(View.VISIBLE);
					stop_bt.setVisibility(View.VISIBLE);
					// Resets the button label for each new playback.
					stop_bt.setText("暂停");
					close_bt.setVisibility(View.VISIBLE);
					tv.setVisibility(View.GONE);
					// The loop starts only after preparation, when the duration is known.
					handler.post(timeTask);
				}
			});
		}
	}
	
	/**
	 * Reposts itself every 1000 ms until dismiss clears the handler, even while no player exists.
	 */
	Runnable timeTask=new Runnable() {
		
		@Override
		public void run() {
			MediaPlayer mediaPlayer = AudioUtils.getInstance().getMediaPlayer();
			if (mediaPlayer != null) {
			try{
					// Progress is a percentage of the duration; 30000 ms into 120000 ms gives 0.25
					// × 100 = 25.
					seek_sb.setProgress((int)(mediaPlayer.getCurrentPosition()*1.0f/mediaPlayer.getDuration()*100));
					time1.setText(TimeUtils.format2Time(mediaPlayer.getCurrentPosition()));
					time2.setText(TimeUtils.format2Time(mediaPlayer.getDuration()));
				}catch (Exception e) {
					// Errors are printed and the loop carries on, so one failed read does not stop
					// updates.
					e.printStackTrace();
				}
			}
			handler.postDelayed(timeTask, 1000);
			
		}
	};
}
