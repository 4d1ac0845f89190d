/*
 * Wraps one MediaPlayer in a small state machine kept in mStatus. playFrom builds a player and
 * prepares it asynchronously, onPrepared starts it when audio focus is granted, and play, pause,
 * seek and stop act only in the states where MediaPlayer allows them. The last source survives a
 * stop, an end or an error, so PLAY can rebuild the player from it. Focus is requested before
 * playback starts and abandoned whenever the player is released; focus changes duck, pause or
 * resume playback. The bound interface reads the same fields and reports zero position and length
 * unless playing or paused.
 */
package com.lorvivio.android.newsplus.reader.media;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.util.AndroidUtils;

import java.io.IOException;

/**
 * Plays one podcast episode, a local file (action PATH) or a stream (action URL), and takes the
 * player actions MusicActivity sends. MusicActivity polls the state through MSInterface.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MusicFocusable {

	public static final String	ACTION_PATH				= "com.lorvivio.android.newsplus.action.PATH";
	public static final String	ACTION_URL				= "com.lorvivio.android.newsplus.action.URL";
	public static final String	ACTION_PLAY				= "com.lorvivio.android.newsplus.action.PLAY";
	public static final String	ACTION_PAUSE			= "com.lorvivio.android.newsplus.action.PAUSE";
	public static final String	ACTION_TOGGLE_PLAYBACK	= "com.lorvivio.android.newsplus.action.TOGGLE_PLAYBACK";
	public static final String	ACTION_FORWARD			= "com.lorvivio.android.newsplus.action.FORWARD";
	public static final String	ACTION_REWIND			= "com.lorvivio.android.newsplus.action.REWIND";
	public static final String	ACTION_STOP				= "com.lorvivio.android.newsplus.action.STOP";

	// states reported by getStatus(); MusicActivity shows the pause button for 3
	public static final int		STATUS_PREPARING		= 0;
	public static final int		STATUS_STOPPED			= 1;
	public static final int		STATUS_PAUSED			= 2;
	public static final int		STATUS_PLAYING			= 3;

	// forward and rewind step, in ms
	private static final int	SEEK_STEP				= 30000;
	// volume while another app holds the focus but lets us duck
	private static final float	DUCK_VOLUME				= 0.1f;

	private MediaPlayer			mPlayer;
	/**
	 * In any state other than PLAYING or PAUSED, mPlayer must not be asked for position, length or
	 * a seek; releasePlayer always sets STOPPED.
	 */
	private int					mStatus					= STATUS_STOPPED;
	private String				mTitle					= "";
	/**
	 * Last played path or address, kept across releases so PLAY can restart it; null until the
	 * first PATH or URL action.
	 */
	private String				mSource;
	private AudioManager		mAudioManager;
	// paused because another app took the audio focus, so regaining it resumes
	private boolean				mPausedByFocusLoss;

	private final AudioManager.OnAudioFocusChangeListener mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					onGainedAudioFocus();
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					// A lasting and a short loss both pause and mark the pause, so a later gain
					// resumes playback.
					onLostAudioFocus(false);
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					onLostAudioFocus(true);
					break;
			}
		}
	};

	/**
	 * progressChange goes through seekTo, so positions from the activity are clamped like the
	 * forward and rewind steps.
	 */
	private final MSInterface.Stub mBinder = new MSInterface.Stub() {

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public int getDuration() {
			// Duration is only valid once prepared, so preparing or stopped players report 0.
			return (mPlayer != null && (mStatus == STATUS_PLAYING || mStatus == STATUS_PAUSED)) ? mPlayer.getDuration() : 0;
		}

		@Override
		public int getCurrentPosition() {
			return (mPlayer != null && (mStatus == STATUS_PLAYING || mStatus == STATUS_PAUSED)) ? mPlayer.getCurrentPosition() : 0;
		}

		@Override
		public int getStatus() {
			return mStatus;
		}

		@Override
		public void progressChange(int position) {
			seekTo(position);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// A restart with a null intent, or an intent with no action, does nothing.
		if (action == null) return START_NOT_STICKY;

		if (action.equals(ACTION_PATH) || action.equals(ACTION_URL)) {
			// The last path segment becomes the name, e.g. ep12.mp3 for /pod/ep12.mp3; without a
			// URI the action is ignored.
			Uri uri = intent.getData();
			if (uri != null) {
				// a file plays from its path, a stream from its address
				playFrom(action.equals(ACTION_PATH) ? uri.getPath() : uri.toString(), uri.getLastPathSegment());
			}
		} else if (action.equals(ACTION_PLAY)) {
			play();
		} else if (action.equals(ACTION_PAUSE)) {
			pause();
		} else if (action.equals(ACTION_TOGGLE_PLAYBACK)) {
			if (mStatus == STATUS_PLAYING) pause();
			else play();
		} else if (action.equals(ACTION_FORWARD)) {
			// The state check ensures mPlayer exists; seekTo clamps the target, e.g. a forward
			// step near the end stops at the duration.
			if (mStatus == STATUS_PLAYING || mStatus == STATUS_PAUSED) seekTo(mPlayer.getCurrentPosition() + SEEK_STEP);
		} else if (action.equals(ACTION_REWIND)) {
			// A rewind at 10 s would reach -20 s and is clamped to 0 by seekTo.
			if (mStatus == STATUS_PLAYING || mStatus == STATUS_PAUSED) seekTo(mPlayer.getCurrentPosition() - SEEK_STEP);
		} else if (action.equals(ACTION_STOP)) {
			stop();
			// Only STOP ends the service; every other action leaves it running even when idle.
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	private void playFrom(String source, String name) {
		// Releasing the old player first also resets the status to STOPPED and gives up focus.
		releasePlayer();
		mSource = source;
		mTitle = name != null ? ReaderHelper.getMediaName(name) : source;

		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		try {
			mPlayer.setDataSource(source);
			// PREPARING is set only once setDataSource has succeeded; onPrepared or onError moves
			// the state on from here.
			mStatus = STATUS_PREPARING;
			mPlayer.prepareAsync();
		} catch (IOException e) {
			// Only IOException is caught here; the player is dropped and its message shown as a
			// toast.
			releasePlayer();
			AndroidUtils.showToast(this, e.getLocalizedMessage());
		}
	}

	private void play() {
		if (mStatus == STATUS_PAUSED) {
			// Without focus the player simply stays paused.
			if (requestFocus()) {
				mPlayer.start();
				mStatus = STATUS_PLAYING;
			}
		} else if (mStatus == STATUS_STOPPED && mSource != null) {
			// after a stop or the end, the last episode starts again
			playFrom(mSource, mTitle);
		}
	}

	private void pause() {
		// A user pause clears the mark, so regaining focus later does not resume playback.
		mPausedByFocusLoss = false;
		if (mStatus == STATUS_PLAYING) {
			mPlayer.pause();
			mStatus = STATUS_PAUSED;
		}
	}

	private void stop() {
		releasePlayer();
	}

	private void seekTo(int position) {
		if (mPlayer == null || (mStatus != STATUS_PLAYING && mStatus != STATUS_PAUSED)) return;
		// Clamps to 0..duration; a duration of 0 or less, as when unknown, leaves the upper end
		// open.
		if (position < 0) position = 0;
		int duration = mPlayer.getDuration();
		if (duration > 0 && position > duration) position = duration;
		mPlayer.seekTo(position);
	}

	private void releasePlayer() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mStatus = STATUS_STOPPED;
		// Focus is abandoned on every release, even when it was never held.
		mAudioManager.abandonAudioFocus(mFocusListener);
	}

	private boolean requestFocus() {
		return mAudioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Without focus the prepared track waits as PAUSED; mPausedByFocusLoss is not set, so only
		// PLAY starts it, not a focus gain.
		if (requestFocus()) {
			mp.start();
			mStatus = STATUS_PLAYING;
		} else {
			mStatus = STATUS_PAUSED;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// keeps the source, so PLAY starts the episode again
		releasePlayer();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		releasePlayer();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	@Override
	public void onGainedAudioFocus() {
		if (mPlayer == null) return;
		// Full volume is restored after ducking on every gain.
		mPlayer.setVolume(1.0f, 1.0f);
		if (mPausedByFocusLoss && mStatus == STATUS_PAUSED) {
			mPlayer.start();
			mStatus = STATUS_PLAYING;
		}
		mPausedByFocusLoss = false;
	}

	@Override
	public void onLostAudioFocus(boolean canDuck) {
		// Only a playing player is ducked or paused; in any other state the loss is ignored.
		if (mPlayer == null || mStatus != STATUS_PLAYING) return;
		if (canDuck) {
			mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
		} else {
			mPlayer.pause();
			mStatus = STATUS_PAUSED;
			mPausedByFocusLoss = true;
		}
	}
}
