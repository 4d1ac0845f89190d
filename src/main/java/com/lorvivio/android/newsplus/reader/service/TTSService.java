/*
 * Plays a playlist of item ids one at a time. play loads an item's text on a single background
 * thread, then, back on the main thread, splits it into pieces the engine accepts and queues them
 * with utterance ids of the form "generation:index". Engine callbacks are posted to the main
 * thread, where onUtteranceDone advances mChunk and moves to the next item after the last piece.
 * Every play and stop raises mGeneration, so text loads and callbacks that belong to an earlier
 * item are ignored.
 */
package com.lorvivio.android.newsplus.reader.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.news.NewsHelper;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.provider.ReaderManager;
import com.lorvivio.android.reader.api.provider.IItem;
import com.lorvivio.android.util.HtmlUtils;
import com.lorvivio.android.util.HttpUtils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads items aloud, one after the other, with the Android text-to-speech engine. The playlist
 * holds item ids (as strings, the form TTSPlayListDialog shows). An item of the news source
 * (extension null) is read from the news items, any other from the extension's reader items.
 * The text is the item's title and content; with a ttsUrl it is the full text of the cached page
 * ("cache://") or of the page at that address. Started without an action (by TTSActivity) the
 * given items replace the playlist; ACTION_APPEND adds them at the end, ACTION_PlAY_NEXT right
 * after the current item and ACTION_PlAY_NOW there as well, playing it at once. Each new item is
 * announced by the local broadcast ACTION_NEW_ITEM with its itemId.
 */
public class TTSService extends Service implements TextToSpeech.OnInitListener {

	public static final String	ACTION_APPEND	= "com.lorvivio.android.newsplus.action.ACTION_APPEND";
	public static final String	ACTION_PLAY_NOW	= "com.lorvivio.android.newsplus.action.ACTION_PlAY_NOW";
	public static final String	ACTION_PLAY_NEXT	= "com.lorvivio.android.newsplus.action.ACTION_PlAY_NEXT";
	public static final String	ACTION_NEW_ITEM	= "com.lorvivio.android.newsplus.action.ACTION_NEW_ITEM";

	/**
	 * A ttsUrl with this value reads the offline-saved page instead of fetching one.
	 */
	public static final String	URL_CACHE		= "cache://";

	private static TTSService	sInstance;

	private TextToSpeech		mTts;
	private boolean				mTtsReady;
	private final ArrayList<String>	mItems	= new ArrayList<String>();
	/**
	 * Maps an item id string to its ttsUrl. Entries are removed only in remove.
	 */
	private final Map<String, String>	mUrls	= new HashMap<String, String>();
	/**
	 * One extension serves the whole playlist; it is set only by a start without an action, and
	 * appended items are read through it as well.
	 */
	private String				mExtension;
	/**
	 * Index into mItems of the item being read, or -1 before anything has played.
	 */
	private int					mCurrent		= -1;
	/**
	 * mSpeaking and mPaused are never both true; stopSpeaking clears both.
	 */
	private boolean				mSpeaking;
	private boolean				mPaused;
	private String				mTitle			= "";
	// chunks of the current item still to speak, for resuming after a pause
	private ArrayList<String>	mChunks			= new ArrayList<String>();
	/**
	 * Index of the first chunk not yet reported done; a resume starts from here.
	 */
	private int					mChunk;
	// tells apart the utterances of an earlier item that finish after a skip
	private int					mGeneration;

	private Handler				mHandler;
	private ExecutorService		mExecutor;

	public static boolean hasInstance() {
		return sInstance != null;
	}

	public class ServiceBinder extends Binder {
		public TTSService getService() {
			return TTSService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		mHandler = new Handler(Looper.getMainLooper());
		mExecutor = Executors.newSingleThreadExecutor();
		// The engine initializes asynchronously and reports through onInit, so every start checks
		// mTtsReady first.
		mTts = new TextToSpeech(this, this);
		mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
			}

			@Override
			public void onDone(final String utteranceId) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onUtteranceDone(utteranceId);
					}
				});
			}

			@Override
			public void onError(final String utteranceId) {
				// An error counts as done, so a failing chunk does not stall the playlist.
				onDone(utteranceId);
			}
		});
	}

	@Override
	public void onDestroy() {
		sInstance = null;
		mExecutor.shutdownNow();
		mTts.stop();
		mTts.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder();
	}

	@Override
	public void onInit(int status) {
		if (status != TextToSpeech.SUCCESS) {
			stopSelf();
			return;
		}
		mTtsReady = true;
		// Items that arrived before the engine was ready start from the first one.
		if (mCurrent < 0 && mItems.size() > 0) play(0);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) return START_NOT_STICKY;
		String action = intent.getAction();

		ArrayList<String> ids = new ArrayList<String>();
		// Both an array and a single itemId may be given. The single id goes last and is the only
		// one that can carry a ttsUrl.
		long[] itemIds = intent.getLongArrayExtra("itemIds");
		if (itemIds != null) {
			for (long id : itemIds)
				ids.add(String.valueOf(id));
		}
		// Ids of 0 or below are ignored.
		long itemId = intent.getLongExtra("itemId", 0);
		if (itemId > 0) {
			ids.add(String.valueOf(itemId));
			String url = intent.getStringExtra("ttsUrl");
			if (url != null) mUrls.put(String.valueOf(itemId), url);
		}

		if (action == null) {
			// a new session
			stopSpeaking();
			mItems.clear();
			mCurrent = -1;
			mExtension = intent.getStringExtra("extension");
			mItems.addAll(ids);
			if (mTtsReady && mItems.size() > 0) play(0);
		} else if (action.equals(ACTION_APPEND)) {
			mItems.addAll(ids);
			// When idle, playback continues after the current item, or from the start if the
			// current item was last. For example, mCurrent 2 with 5 items plays 3, and mCurrent -1
			// plays 0.
			if (mTtsReady && !mSpeaking && !mPaused && mItems.size() > 0) play(mCurrent + 1 < mItems.size() ? mCurrent + 1 : 0);
		} else if (action.equals(ACTION_PLAY_NEXT) || action.equals(ACTION_PLAY_NOW)) {
			// With nothing played yet, mCurrent is -1 and the new ids go in at index 0.
			int pos = mCurrent + 1;
			mItems.addAll(pos, ids);
			// PLAY_NOW always interrupts; PLAY_NEXT starts only when nothing is speaking or
			// paused.
			if (mTtsReady && (action.equals(ACTION_PLAY_NOW) || !mSpeaking && !mPaused)) play(pos);
		}
		return START_NOT_STICKY;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// playlist control, for TTSActivity and its playlist dialog

	public ArrayList<String> getItems() {
		return mItems;
	}

	public long getCurrentItemId() {
		// Returns 0 when no item is current.
		return (mCurrent >= 0 && mCurrent < mItems.size()) ? Long.parseLong(mItems.get(mCurrent)) : 0;
	}

	public String getCurrentTitle() {
		return mTitle;
	}

	public boolean isSpeaking() {
		return mSpeaking;
	}

	/** starts reading the item at pos of the playlist */
	public void play(int pos) {
		// Out-of-range positions are ignored.
		if (pos < 0 || pos >= mItems.size()) return;
		stopSpeaking();
		mCurrent = pos;
		mPaused = false;
		mSpeaking = true;
		// The captured generation is compared once the text has loaded. If any play, stop or skip
		// raised it in the meantime, the loaded text is dropped.
		final int generation = ++mGeneration;
		final String id = mItems.get(pos);
		final String url = mUrls.get(id);
		final String extension = mExtension;

		Intent intent = new Intent(ACTION_NEW_ITEM);
		intent.putExtra("itemId", Long.parseLong(id));
		// The new item is announced before its text loads, even if it later turns out to be gone.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final String[] text = loadText(extension, Long.parseLong(id), url);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (generation != mGeneration) return;
						if (text == null) {
							// An item that is gone is skipped, not spoken.
							next();
							return;
						}
						mTitle = text[0];
						// The title is read first, followed by a period and a line break.
						speak(text[0] + ".\n" + text[1], generation);
					}
				});
			}
		});
	}

	/** pauses the current item, or goes on where it paused */
	public void playPause() {
		if (mPaused) {
			mPaused = false;
			mSpeaking = true;
			// Resumes at mChunk, the chunk cut off by the pause, which flushes the queue.
			speakChunks(mGeneration);
		} else if (mSpeaking) {
			mPaused = true;
			mSpeaking = false;
			// the chunk that was cut off is spoken again on resume
			mTts.stop();
		} else if (mItems.size() > 0) {
			// When idle, replays the current item, or the first one if nothing has played.
			play(mCurrent >= 0 ? mCurrent : 0);
		}
	}

	public void next() {
		if (mCurrent + 1 < mItems.size()) {
			play(mCurrent + 1);
		} else {
			// end of the playlist
			stopSpeaking();
			stopSelf();
		}
	}

	public void previous() {
		// At the first item, or with nothing played, this restarts item 0.
		play(mCurrent > 0 ? mCurrent - 1 : 0);
	}

	public void stop() {
		stopSpeaking();
		stopSelf();
	}

	/** removes the item at pos; removing the current item goes on with the one after it */
	public void remove(int pos) {
		if (pos < 0 || pos >= mItems.size()) return;
		// mItems.remove returns the id string, which is also the key in mUrls.
		mUrls.remove(mItems.remove(pos));
		if (pos < mCurrent) {
			mCurrent--;
		} else if (pos == mCurrent) {
			if (mSpeaking || mPaused) {
				// The decrement lets next() play the item that moved into the removed slot. For
				// example, removing index 2 of [a,b,c,d] while c plays gives [a,b,d] and plays d.
				// Removing the last item stops the service.
				mCurrent--;
				next();
			} else if (mCurrent >= mItems.size()) {
				// When idle, this keeps the index in range; an emptied list leaves -1.
				mCurrent = mItems.size() - 1;
			}
		}
	}

	/** moves the item at from to to, keeping the current item current */
	public void drop(int from, int to) {
		if (from < 0 || from >= mItems.size() || to < 0 || to >= mItems.size()) return;
		// Remove-then-insert moves the item: from 0 to 2 turns [a,b,c,d] into [b,c,a,d].
		mItems.add(to, mItems.remove(from));
		// Tracing the example above with b current (index 1): from 0 is before it and to 2 is at
		// or after it, so the index drops to 0, which is still b.
		if (from == mCurrent) mCurrent = to;
		else if (from < mCurrent && to >= mCurrent) mCurrent--;
		else if (from > mCurrent && to <= mCurrent) mCurrent++;
	}

	// ////////////////////////////////////////////////////////////////////////////

	private void stopSpeaking() {
		// Raising the generation makes pending loads and late callbacks of the old item be
		// ignored.
		mGeneration++;
		mSpeaking = false;
		mPaused = false;
		mChunks.clear();
		// Before onInit nothing can have been queued, so the engine is only stopped once ready.
		if (mTtsReady) mTts.stop();
	}

	private void speak(String text, int generation) {
		// the engine takes a limited length at a time
		int max = TextToSpeech.getMaxSpeechInputLength();
		mChunks.clear();
		mChunk = 0;
		while (text.length() > max) {
			// Cuts at the last space at or before max. For example, with max 4000 and the last
			// such space at 3990, the first chunk is 3990 characters and the rest is trimmed. With
			// no usable space, the cut is a hard one at max.
			int cut = text.lastIndexOf(' ', max);
			if (cut <= 0) cut = max;
			mChunks.add(text.substring(0, cut));
			text = text.substring(cut).trim();
		}
		mChunks.add(text);
		speakChunks(generation);
	}

	private void speakChunks(int generation) {
		for (int i = mChunk; i < mChunks.size(); i++) {
			// The first chunk flushes whatever the engine had queued, and the rest are appended
			// behind it.
			mTts.speak(mChunks.get(i), i == mChunk ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, new Bundle(), generation + ":" + i);
		}
	}

	private void onUtteranceDone(String utteranceId) {
		int sep = utteranceId.indexOf(':');
		// Callbacks that arrive while paused or stopped are ignored, so mChunk still points at the
		// interrupted chunk.
		if (sep < 0 || mPaused || !mSpeaking) return;
		// Ids from an earlier generation belong to a replaced item.
		if (Integer.parseInt(utteranceId.substring(0, sep)) != mGeneration) return;
		int chunk = Integer.parseInt(utteranceId.substring(sep + 1));
		mChunk = chunk + 1;
		// After the last chunk, moves on to the next item, or stops at the end of the list.
		if (mChunk >= mChunks.size()) next();
	}

	/**
	 * The title and the text to read of an item, or null when it is gone. Runs off the main
	 * thread.
	 */
	private String[] loadText(String extension, long id, String url) {
		Context c = getApplicationContext();
		IItem item;
		String cache = null;
		String cacheLocation = Prefs.getOfflineCacheLocation(c);
		if (extension == null) {
			// Without an extension the item comes from the news provider instead of a reader
			// manager.
			item = com.lorvivio.android.newsplus.news.provider.Item.getItemById(c, id, false);
			if (item != null && URL_CACHE.equals(url)) cache = NewsHelper.getCacheContent(cacheLocation, item.uid);
		} else {
			ReaderManager rm = ReaderVar.getSharedReaderManager(c, extension);
			item = rm.getItemById(id, true);
			if (item != null && URL_CACHE.equals(url)) cache = ReaderHelper.getCacheContent(cacheLocation, rm.getPackageName(), item.uid);
		}
		// A null result makes play skip to the next item.
		if (item == null) return null;

		String content = item.content;
		if (cache != null) {
			content = cache;
		} else if (url != null && url.startsWith("http")) {
			try {
				Response res = HttpUtils.createOkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
				// On an unsuccessful response the body is closed and the feed text is kept.
				if (res.isSuccessful()) content = res.body().string();
				else res.body().close();
			} catch (Exception e) {
				// read the feed's own text instead
			}
		}
		return new String[] { item.title == null ? "" : item.title, toText(content) };
	}

	private static String toText(String html) {
		if (TextUtils.isEmpty(html)) return "";
		// Removes script, style and head elements together with their contents before tags are
		// stripped. (?is) makes the match case-insensitive and lets it span lines, and \1 requires
		// the closing tag to match the opening name.
		html = html.replaceAll("(?is)<(script|style|head)\\b.*?</\\1\\s*>", " ");
		return HtmlUtils.stripTags(html).replaceAll("\\s+", " ").trim();
	}
}
