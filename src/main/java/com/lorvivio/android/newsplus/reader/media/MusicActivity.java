/*
 * Shows a now-playing screen that controls MusicService. It binds to the service to get a remote
 * interface, which it uses to read the duration, title, status and position. Commands go to the
 * service as action intents through startService. A Handler polls the interface once a second
 * while the activity is in front, updating the time labels, seek bar and play/pause icon. onResume
 * starts the polling, onPause stops it, and seek-bar drags by the user are sent back through the
 * interface.
 */
package com.lorvivio.android.newsplus.reader.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.reader.ui.AbstractDialogActivity;

public class MusicActivity extends AbstractDialogActivity implements View.OnClickListener {

	/**
	 * Message code for the polling Handler; each PROGRESS message reads the service state and
	 * posts the next one.
	 */
	private static final int PROGRESS = 0xdeadbeef;
	/**
	 * Track length from getDuration, also used as the seek bar's maximum, so bar progress and
	 * playback position share the millisecond units toTime expects.
	 */
	private int  mDuration;
	
	private Button mStopButton;
	private Button mCloseButton;
	private ImageView mPlayButton;
	private ImageView mForwardButton;
	private ImageView mRewindButton;
	private SeekBar mProgressBar = null;
	/**
	 * Set in onResume and cleared in onPause; the Handler polls and reschedules only while it is
	 * true, so the once-a-second chain ends after the activity leaves the front.
	 */
	private boolean isInFront = true;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; every use checks for
	 * null first.
	 */
	private MSInterface msInterface = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		// BIND_AUTO_CREATE creates the service if it is not running; the matching unbindService
		// call is in onDestroy.
		bindService(new Intent(this, MusicService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Wraps the binder in the remote interface; the next PROGRESS poll starts using it.
			msInterface = MSInterface.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			msInterface = null;
		}
	};

	private void initViews() {
		setContentView(R.layout.music);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setTitle(R.string.media_now_playing);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		
		mediaTitle = (TextView) findViewById(R.id.media_title);
		playTime = (TextView) findViewById(R.id.play_time);
		durationTime = (TextView) findViewById(R.id.duration);
		mPlayButton = (ImageView) findViewById(R.id.play_button);
		mForwardButton = (ImageView) findViewById(R.id.forward_button);
		mRewindButton = (ImageView) findViewById(R.id.rewind_button);
		mStopButton = (Button) findViewById(R.id.stop_button);
		mCloseButton = (Button) findViewById(R.id.close_button);
		mPlayButton.setOnClickListener(this);
		mForwardButton.setOnClickListener(this);
		mRewindButton.setOnClickListener(this);
		mStopButton.setOnClickListener(this);
		mCloseButton.setOnClickListener(this);
		
		mProgressBar = (SeekBar) findViewById(R.id.seekbar);
		mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress set by the poll arrives with fromUser false and is ignored, so only
				// drags by the user seek the service and the poll's own updates are not echoed
				// back.
				if (!fromUser) return;
				if (msInterface != null) {
					try {
						msInterface.progressChange(seekBar.getProgress());
					} catch (RemoteException e) {						
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		isInFront = true;
		// Starts a polling chain, which the Handler then reschedules every 1000 ms.
		mHandler.sendMessage(mHandler.obtainMessage(PROGRESS));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return false;
	}

	@Override
	public void onClick(View target) {

		if (target == mPlayButton) {
			// The action follows the last polled status, not the icon; the icon switches at once,
			// and a later poll redraws it only when the status it reads differs from mStatus.
			if (mStatus == MusicService.STATUS_PLAYING) {
				// Setting the package keeps these implicit action intents inside this app.
				startService(new Intent("com.lorvivio.android.newsplus.action.PAUSE").setPackage(getPackageName()));
				mPlayButton.setImageResource(R.drawable.ic_media_play);
			} else {
				startService(new Intent("com.lorvivio.android.newsplus.action.PLAY").setPackage(getPackageName()));
				mPlayButton.setImageResource(R.drawable.ic_media_pause);
			}
		} else if (target == mForwardButton) {
			startService(new Intent("com.lorvivio.android.newsplus.action.FORWARD").setPackage(getPackageName()));
		} else if (target == mRewindButton) {
			startService(new Intent("com.lorvivio.android.newsplus.action.REWIND").setPackage(getPackageName()));
		} else if (target == mStopButton) {
			// Clearing isInit makes a later poll read the duration and title again.
			isInit = false;
			startService(new Intent("com.lorvivio.android.newsplus.action.STOP").setPackage(getPackageName()));
			mPlayButton.setImageResource(R.drawable.ic_media_play);
			finish();
		} else if (target == mCloseButton) {
			finish();
		}
	}
	
	public void finish() {
		// When the last polled status is STATUS_PREPARING, leaving the screen also sends STOP.
		// mStatus starts at -1, so finishing before the first poll never sends it.
		if (mStatus == MusicService.STATUS_PREPARING)
			startService(new Intent("com.lorvivio.android.newsplus.action.STOP").setPackage(getPackageName()));
		super.finish();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			startService(new Intent("com.lorvivio.android.newsplus.action.TOGGLE_PLAYBACK").setPackage(getPackageName()));
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROGRESS:
				if (isInFront) {
					try {
						if (msInterface != null) {
							// Duration and title are re-read on each poll until a positive
							// duration comes back; a duration of 0 leaves isInit false, so the
							// next poll tries again.
							if (!isInit) {
								mDuration = msInterface.getDuration();
								durationTime.setText(toTime(mDuration));
								mProgressBar.setMax(mDuration);
								mediaTitle.setText(msInterface.getTitle());
								if (mDuration > 0) {
									isInit = true;
								}
							}
							int status = msInterface.getStatus();
							// The icon changes only when the polled status changes. STATUS_PLAYING
							// shows the pause icon.
							if (mStatus != status) {
								mStatus = status;
								mPlayButton.setImageResource((mStatus == MusicService.STATUS_PLAYING) ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
							}
							mCurrentPosition = msInterface.getCurrentPosition();
							playTime.setText(toTime(mCurrentPosition));
							mProgressBar.setProgress(mCurrentPosition);
						}
						// Rescheduled even while the interface is still null, so polling waits for
						// the connection; if any remote call above throws, this line is skipped
						// and polling stops until the next onResume.
						sendMessageDelayed(obtainMessage(PROGRESS), 1000);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	};
	
	@Override
	public void onPause() {
		super.onPause();
		isInFront = false;
	}

	private boolean isInit = false;
	
	private int mStatus = -1;
	private int mCurrentPosition;
	private TextView mediaTitle = null;
	private TextView playTime = null;
	private TextView durationTime = null;
	
	/**
	 * Formats milliseconds as mm:ss, or hh:mm:ss from one hour up; e.g. 95000 gives 95 s, minute
	 * 1, second 35, so "01:35", and 3725000 gives hour 1, minute 62 % 60 = 2, second 5, so
	 * "01:02:05".
	 */
	public String toTime(int time) {
	    time /= 1000;
	    int minute = time / 60;
	    int hour = minute / 60;
	    int second = time % 60;
	    minute %= 60;
	    return hour > 0 ? String.format("%02d:%02d:%02d", hour, minute, second) : String.format("%02d:%02d", minute, second);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindService(mConnection);
	}
}
