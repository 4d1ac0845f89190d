package com.lorvivio.android.newsplus.reader.util;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.lorvivio.android.newsplus.provider.LocalFileProvider;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.service.DownloadService;
import com.lorvivio.android.util.HttpUtils;
import com.lorvivio.android.util.IOUtilities;
import com.lorvivio.android.util.UrlUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Observable;
import java.util.TimeZone;

/**
 * Runs on its own thread, writes remote data to fileLocal plus ".tmp", and renames it to fileLocal
 * once the stream ends.
 */
public class Download extends Observable implements Runnable {

	// Max size of download buffer.
	private static final int	MAX_BUFFER_SIZE	= 1024;

	// These are the status names.
	public static final String	STATUSES[]		= { "Downloading", "Paused", "Complete", "Cancelled", "Error" };

	// These are the status codes.
	public static final int		START			= -1;
	public static final int		DOWNLOADING		= 0;
	public static final int		PAUSED			= 1;
	public static final int		COMPLETE		= 2;
	public static final int		CANCELLED		= 3;
	public static final int		ERROR			= 4;

	private Context				mContext;
	public String				url;							// download URL
	public long					size;							// size of download in bytes
	public long					downloaded;						// number of bytes downloaded
	public int					status;							// current status of download
	public long					launchTime		= 0;
	public long					startTime		= 0;
	public String				fileName;
	public String				fileLocal;
	public String				fileType;
	public Messenger			messenger;
	public int					hashId;

	// Constructor for Download.
	public Download(Context context, String url, String fileLocal, String fileType) {
		mContext = context;

		this.url = url;
		hashId = url.hashCode();

		this.fileLocal = fileLocal;
		this.fileType = fileType;

		// Set the initial status.
		size = -1;
		downloaded = 0;
		status = START;

		File f = new File(fileLocal);
		// If the target file already exists, the download starts as COMPLETE, and stateChanged
		// saves it to media while still inside the constructor.
		if (f.exists()) {
			status = COMPLETE;
			stateChanged();
		}
	}

	public String getOrder() {
		String ret = String.valueOf(hashId);

		// Single-digit hashes get a leading zero, e.g. 7 becomes "07"; longer or negative values
		// are returned unchanged.
		if (ret.length() == 1) ret = "0" + ret;

		return ret;
	}

	// Get this download's URL.
	public String getUrl() {
		return url;
	}

	// Get this download's size.
	public long getSize() {
		return size;
	}

	// Get this download's progress.
	public float getProgress() {
		return ((float) downloaded / size) * 100;
	}

	// Get this download's status.
	public int getStatus() {
		return status;
	}

	public long getLaunchTime() {
		return launchTime;
	}

	public String getElapsedTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		// GMT keeps the formatter from adding a zone offset, so the millisecond count reads as a
		// duration.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		Calendar cal = Calendar.getInstance();
		long elapsed = cal.getTimeInMillis();

		elapsed -= startTime;
		cal.setTimeInMillis(elapsed);

		return dateFormat.format(cal.getTime());
	}

	public float getSpeed() {
		// Whole KB over whole seconds, e.g. 5120 bytes after 2500 ms gives 5 / 2 = 2.5 KB/s.
		float s = downloaded / MAX_BUFFER_SIZE;

		Calendar cal = Calendar.getInstance();
		long elapsed = cal.getTimeInMillis();

		return s / ((elapsed - startTime) / 1000);
	}

	public String getRemainingTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		Calendar cal = Calendar.getInstance();

		// Remaining whole KB divided by KB/s gives seconds, e.g. 10 KB at 2.5 KB/s is 4 s, shown
		// as 00:00:04.
		float kbs = (size - downloaded) / MAX_BUFFER_SIZE;
		float seconds = kbs / getSpeed();
		long millis = (long) (seconds * 1000);

		cal.setTimeInMillis(millis);

		return dateFormat.format(cal.getTime());
	}

	// Pause this download.
	public void pause() {
		status = PAUSED;
		stateChanged();
	}

	// Resume this download.
	public void resume() {
		status = DOWNLOADING;
		stateChanged();
		download();
	}

	// Cancel this download.
	public void cancel() {
		status = CANCELLED;
		stateChanged();
	}

	// Mark this download as having an error.
	private void error() {
		status = ERROR;
		stateChanged();
	}

	// Start or resume downloading.
	private void download() {
		Thread thread = new Thread(this);
		thread.start();
	}

	// Get file name portion of URL.
	public String getFileName() {
		if (fileName == null || fileName.length() == 0) fileName = UrlUtils.getFileName(url, true);

		return fileName;
	}

	// Download file.
	@Override
	public void run() {
		InputStream stream = null;
		BufferedOutputStream bufOut = null;

		try {
			// Set only once, so resumed runs keep the first launch time.
			if (launchTime == 0) launchTime = Calendar.getInstance().getTimeInMillis();

			// local file
			if (url.startsWith("file:")) {
				String srcPath = url.replace("file://", "");
				File srcFile = new File(srcPath);
				if (!srcFile.exists()) error();
				IOUtilities.copyFile(srcFile, new File(fileLocal));
				status = COMPLETE;
				stateChanged();
				return;
			}

			// content provider file
			if (url.startsWith("content:")) {
				File srcFile = LocalFileProvider.getLocalFile(null, url);
				if (!srcFile.exists()) error();
				IOUtilities.copyFile(srcFile, new File(fileLocal));
				status = COMPLETE;
				stateChanged();
				return;
			}

			// remote file
			if (status >= ERROR) return;

			// Resume from a partially downloaded temp file, if any.
			File fileThatExists = new File(fileLocal + ".tmp");
			if (fileThatExists.exists()) {
				// The temp file's length is the resume offset, and the Range header asks only for
				// the bytes after it.
				downloaded = fileThatExists.length();
			} else {
				downloaded = 0;
			}

			OkHttpClient client = HttpUtils.createOkHttpClient();

			Request.Builder builder = new Request.Builder().url(url);
			builder.header("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/11.0.696.34 Safari/534.24");

			if (downloaded > 0) builder.header("Range", "bytes=" + downloaded + "-");
			Request request = builder.build();

			Response res = client.newCall(request).execute();
			if (!res.isSuccessful()) {
				error();
				return;
			}

			ResponseBody resBody = res.body();
			if (resBody == null) {
				error();
				return;
			}

			long contentLength = resBody.contentLength();
			// A server that ignores the Range header answers 200 with the whole file, which then
			// replaces the temp file.
			if (res.code() != 206) downloaded = 0;

			// Remember the size of the download on the first response; a partial answer holds only the rest.
			if (size == -1) {
				size = (res.code() == 206 && contentLength >= 0) ? downloaded + contentLength : contentLength;
				stateChanged();
			}

			if (startTime == 0) startTime = Calendar.getInstance().getTimeInMillis();

			FileOutputStream fos;
			// A fresh start truncates the temp file and a resume appends, so the file length keeps
			// matching downloaded.
			if (downloaded == 0) {
				fos = new FileOutputStream(fileLocal + ".tmp");
			} else {
				fos = new FileOutputStream(fileLocal + ".tmp", true);
			}
			bufOut = new BufferedOutputStream(fos, MAX_BUFFER_SIZE);

			byte buffer[];
			stream = resBody.byteStream();
			// The loop ends when pause or cancel changes status from another thread; a paused temp
			// file is kept for resuming.
			while (status == DOWNLOADING) {
				// The last chunk is sized to the remaining bytes, e.g. size 2500 with 2048
				// downloaded reads 452; unknown size (-1) or none left always uses the full buffer.
				if ((size - downloaded) <= MAX_BUFFER_SIZE && size > downloaded) {
					buffer = new byte[(int) (size - downloaded)];
				} else {
					buffer = new byte[MAX_BUFFER_SIZE];
				}

				// Read byte from stream.
				int read = stream.read(buffer);
				if (read == -1) break;

				bufOut.write(buffer, 0, read);
				downloaded += read;

				stateChanged();
			}

			bufOut.flush();
			// move the temp file to its final location
			if (status == DOWNLOADING) {
				File f = new File(fileLocal + ".tmp");
				if (f.exists()) {
					if (f.renameTo(new File(fileLocal))) {
						status = COMPLETE;
						stateChanged();
					} else {
						error();
					}
				} else {
					error();
				}
			}

		} catch (Exception e) {
			error();
		} finally {
			// Close file.
			if (bufOut != null) {
				try {
					bufOut.close();
				} catch (Exception e) {
				}
			}

			// Close connection to server.
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	// Notify observers that this download's status has changed.
	private void stateChanged() {
		if (status == COMPLETE) {
			File file = new File(fileLocal);
			if (file.exists()) ReaderHelper.saveToMedia(mContext, file, fileType);
		} else if (status == CANCELLED) {
			File file = new File(fileLocal + ".tmp");
			if (file.exists()) file.delete();
		}

		// Only COMPLETE, CANCELLED and ERROR are sent to the messenger; START, DOWNLOADING and
		// PAUSED are not.
		if (status > PAUSED) {
			try {
				Message msg = new Message();
				msg.what = DownloadService.MSG_DOWNLOAD_FINISHED;
				if (messenger != null) messenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		// Without setChanged, notifyObservers would not notify anyone.
		setChanged();
		notifyObservers();
	}
}
