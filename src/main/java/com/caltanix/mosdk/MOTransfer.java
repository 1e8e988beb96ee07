/*
 * Downloads files and fetches ad info on background threads, then hands each result back through
 * the platform's slot messages, so listeners are called from slotHandled rather than from the
 * worker. download and adInfo start at most one worker per url or ad name. Each worker is tracked
 * in a map that the worker and the cancel methods share under the map's lock, and a worker posts
 * its result only if it still owns its entry. init must register the slots before results can be
 * delivered, and destroy unregisters them. Static helpers pick a storage file from a bit mask of
 * modes, write a stream while hashing it with MD5, and rename the file to that digest.
 */
package com.caltanix.mosdk;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.caltanix.mosdk.sc.MOAdInfo;
import com.caltanix.mosdk.sc.MOClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class MOTransfer implements MOConstants, MOSlotListener
{
	//	Mode

	public final static int MODE_INTERNAL = 1;
	/**
	 * Each mode is a single bit, so modes combine with OR and are tested with AND by the helpers
	 * below; for example MODE_INTERNAL | MODE_CACHE | MODE_WRITABLE is 1 + 8 + 64 = 73.
	 */
	public final static int MODE_EXTERNAL = 2;
	public final static int MODE_FILE = 4;
	public final static int MODE_CACHE = 8;
	/**
	 * The two FIRST bits only change lookup order in getFile and the storage helpers; they select
	 * no storage by themselves.
	 */
	public final static int MODE_EXTERNAL_FIRST = 16;
	public final static int MODE_FILE_FIRST = 32;
	/**
	 * With this bit getFile requires external storage mounted read-write; without it a read-only
	 * mount also counts.
	 */
	public final static int MODE_WRITABLE = 64;

	public static boolean isInternalEnabled(int mode) {
		return ((mode & MODE_INTERNAL) != 0);
	}

	public static boolean isExternalEnabled(int mode) {
		return ((mode & MODE_EXTERNAL) != 0);
	}

	public static boolean isFileEnabled(int mode) {
		return ((mode & MODE_FILE) != 0);
	}

	public static boolean isCacheEnabled(int mode) {
		return ((mode & MODE_CACHE) != 0);
	}

	public static boolean isExternalFirst(int mode) {
		return ((mode & MODE_EXTERNAL_FIRST) != 0);
	}

	public static boolean isFileFirst(int mode) {
		return ((mode & MODE_FILE_FIRST) != 0);
	}

	public static boolean isWritable(int mode) {
		return ((mode & MODE_WRITABLE) != 0);
	}

	//	Interface

	public interface DownloadListener
	{
		/**
		 * file and digest stay null and empty when the request, save or hash fails; if only the
		 * rename to the digest fails, file is null while digest is set.
		 */
		public void downloaded(final Context context, final String url, final File file, final String digest);
	}

	public interface UploadListener
	{
		public void downloaded(final Context context, final String url, final File file);
	}

	public interface AdListener {
		void adInfo(Activity activity, MOAdInfo info);
	}

	// Slot

	private final static String SLOT_DOWNLOAD = "slot.platform.download";
	/**
	 * Slot ids registered in init and matched in slotHandled; workers post to them with the thread
	 * itself under "arg.return".
	 */
	private final static String SLOT_UPLOAD = "slot.platform.upload";
	private final static String SLOT_AD = "slot.platform.ad";

	//	Class: AThread

	private class AThread extends Thread
	{
		/**
		 * Request inputs are set by adInfo before start, info is written by run, and slotHandled
		 * reads all of them after the slot message.
		 */
		AdListener listener;
		Activity activity;
		String name = "";
		int modifiers;
		int width;
		int height;
		MOAdInfo info;

		@Override
		public void run()
		{
			MOPlatform platform = MOPlatform.instance();

			// Blocking call made on this worker thread; the result is kept on the thread object so
			// slotHandled can pass it on.
			MOAdInfo info = MOClient.adInfo(this.activity, this.name, this.modifiers, this.width, this.height);
			this.info = info;

			// Frees the name before delivery, so a new request for the same name can start while
			// this result is still being dispatched. A request cancelled or replaced meanwhile no
			// longer owns the name, and its result is dropped.
			synchronized (MOTransfer.this.als) {
				if (MOTransfer.this.als.get(this.name) != this) return;
				MOTransfer.this.als.remove(this.name);
			}

			HashMap<String, Object> args = new HashMap<>();
			// The thread itself is the payload, and slotHandled casts it back to reach the
			// listener and the result.
			args.put("arg.return", this);
			platform.slotMessage(MOTransfer.SLOT_AD, args);
		}
	}

	//	Class: DThread

	private class DThread extends Thread
	{
		DownloadListener listener;
		Context context;
		String url = "";
		String digest = "";
		int mode;
		File file;
		/**
		 * Taken from dlc in download, so each worker writes to its own temporary file named "dl_"
		 * plus this index.
		 */
		int index;

		@Override
		public void run()
		{
			MOPlatform platform = MOPlatform.instance();

			try {
				String url = this.url;

				// A malformed URL skips the slot message, so the listener is never called.
				URL http_address = new URL(url);
				InputStream http_is = MOUtil.http_request_is(http_address, "GET", "");

				if (http_is != null) {
					// For example the fourth download (index 3) writes to dl_3 in whichever
					// directory getFile chooses; if no enabled storage is available, target is
					// null and nothing is saved.
					File target = MOTransfer.getFile(this.context, this.mode, "", "dl_" + this.index);
					if (target != null) {
						String digest = MOTransfer.saveTo(http_is, target);
						// Only a valid MD5 hex digest leads to the rename; otherwise the dl_ file
						// stays where it is.
						if (MOUtil.validMD5(digest)) {
							// Naming the file by its digest puts each distinct content under its
							// own name in the same directory.
							File file = MOTransfer.rename(target, digest);
							this.file = file;
							this.digest = digest;
						}
					}
					try {
						http_is.close();
					}
					catch (IOException exception) {
						MOLog.info("File: " + exception);
					}
				}

				// This runs even when the request or save failed, so a later download of the same
				// url can start again. A download cancelled or replaced meanwhile no longer owns
				// the url, and its result is dropped.
				synchronized (MOTransfer.this.dls) {
					if (MOTransfer.this.dls.get(url) != this) return;
					MOTransfer.this.dls.remove(url);
				}

				HashMap<String, Object> args = new HashMap<>();
				args.put("arg.return", this);
				platform.slotMessage(MOTransfer.SLOT_DOWNLOAD, args);
			}
			catch (MalformedURLException exception) {
				exception.printStackTrace();
				synchronized (MOTransfer.this.dls) {
					// Clears the entry for a bad URL too, but only while this thread still owns
					// it, so an entry already replaced by a newer download is left alone.
					if (MOTransfer.this.dls.get(this.url) == this) MOTransfer.this.dls.remove(this.url);
				}
			}
		}
	}

	//	Class: UThread

	private class UThread extends Thread
	{
		@Override
		public void run()
		{}
	}

	//	Member

	private int dlc;

	/**
	 * These maps are keyed by url or ad name and stop duplicate requests while one is running. All
	 * access is guarded by the map itself.
	 */
	private HashMap<String, DThread> dls = new HashMap<>();
	private HashMap<String, UThread> uls = new HashMap<>();
	private HashMap<String, AThread> als = new HashMap<>();

	//	File

	/*
			Internal File
			+ path = Context.getFilesDir()

			External File
			+ path = Context.getExternalFilesDir(String)

			Internal Cache
			+ path = Context.getCacheDir()

			External Cache
			+ path = Context.getExternalCacheDir()
	 */

	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
	}

	/**
	 * These four helpers only build a File path and create nothing on disk; they return null for a
	 * null context, a null or empty name, or a null base directory.
	 */
	public static File getInternalFile(final Context context, final String name) {
		File f = null;
		if (context != null && name != null && !name.isEmpty()) {
			File d = context.getFilesDir();
			if (d != null) {
				f = new File(d, name);
			}
		}
		return f;
	}

	public static File getInternalCache(final Context context, final String name) {
		File f = null;
		if (context != null && name != null && !name.isEmpty()) {
			File d = context.getCacheDir();
			if (d != null) {
				f = new File(d, name);
			}
		}
		return f;
	}

	public static File getExternalFile(final Context context, final String directory, final String name) {
		File f = null;
		if (context != null && name != null && !name.isEmpty()) {
			File d = context.getExternalFilesDir(directory == null ? "" : directory);
			if (d != null) {
				f = new File(d, name);
			}
		}
		return f;
	}

	public static File getExternalCache(final Context context, final String name) {
		File f = null;
		if (context != null && name != null && !name.isEmpty()) {
			File d = context.getExternalCacheDir();
			if (d != null) {
				f = new File(d, name);
			}
		}
		return f;
	}

	/**
	 * File-first tries the files directory and then the cache, otherwise the cache and then files;
	 * each is tried only if its bit is set, and the second only when the first gives null. For
	 * example INTERNAL | CACHE | FILE gives a cache path, and adding FILE_FIRST gives a files
	 * path.
	 */
	public static File getInternalStorage(final Context context, final int mode, final String name) {
		File storage = null;

		if (context != null && MOTransfer.isInternalEnabled(mode) && name != null && !name.isEmpty()) {
			if (MOTransfer.isFileFirst(mode)) {
				if (MOTransfer.isFileEnabled(mode)) {
					storage = MOTransfer.getInternalFile(context, name);
				}
				if (storage == null && MOTransfer.isCacheEnabled(mode)) {
					storage = MOTransfer.getInternalCache(context, name);
				}
			}
			else {
				if (MOTransfer.isCacheEnabled(mode)) {
					storage = MOTransfer.getInternalCache(context, name);
				}
				if (storage == null && MOTransfer.isFileEnabled(mode)) {
					storage = MOTransfer.getInternalFile(context, name);
				}
			}
		}

		return storage;
	}

	/**
	 * Same order rules as getInternalStorage, applied to the external directories; directory is
	 * used only for the external files branch.
	 */
	public static File getExternalStorage(final Context context, final int mode, final String directory, final String name) {
		File storage = null;

		if (context != null && MOTransfer.isExternalEnabled(mode) && name != null && !name.isEmpty()) {
			if (MOTransfer.isFileFirst(mode)) {
				if (MOTransfer.isFileEnabled(mode)) {
					storage = MOTransfer.getExternalFile(context, directory, name);
				}
				if (storage == null && MOTransfer.isCacheEnabled(mode)) {
					storage = MOTransfer.getExternalCache(context, name);
				}
			}
			else {
				if (MOTransfer.isCacheEnabled(mode)) {
					storage = MOTransfer.getExternalCache(context, name);
				}
				if (storage == null && MOTransfer.isFileEnabled(mode)) {
					storage = MOTransfer.getExternalFile(context, directory, name);
				}
			}
		}

		return storage;
	}

	/**
	 * External storage is considered only when MODE_EXTERNAL is set and the mount state fits
	 * MODE_WRITABLE, and then MODE_EXTERNAL_FIRST decides whether it is tried before or after
	 * internal. For example EXTERNAL | CACHE with a read-only mount gives null from internal (no
	 * INTERNAL bit) and then the external cache path.
	 */
	public static File getFile(final Context context, final int mode, final String directory, final String name) {
		File file = null;

		if (context != null && name != null && !name.isEmpty()) {
			boolean external = MOTransfer.isExternalEnabled(mode);
			if (external) {
				if (MOTransfer.isWritable(mode)) {
					external = MOTransfer.isExternalStorageWritable();
				}
				else {
					external = MOTransfer.isExternalStorageReadable();
				}
			}
			if (external) {
				if (MOTransfer.isExternalFirst(mode)) {
					file = MOTransfer.getExternalStorage(context, mode, directory, name);
					if (file == null) {
						file = MOTransfer.getInternalStorage(context, mode, name);
					}
				}
				else {
					file = MOTransfer.getInternalStorage(context, mode, name);
					if (file == null) {
						file = MOTransfer.getExternalStorage(context, mode, directory, name);
					}
				}
			}
			else {
				file = MOTransfer.getInternalStorage(context, mode, name);
			}
		}

		return file;
	}

	//	Life Cycle

	MOTransfer() {}

	/**
	 * Workers post their results to these slots, so registration must happen before any download
	 * or ad request can be delivered.
	 */
	public void init(final MOPlatform platform)
	{
		platform.slotRegister(MOTransfer.SLOT_DOWNLOAD, this);
		platform.slotRegister(MOTransfer.SLOT_UPLOAD, this);
		platform.slotRegister(MOTransfer.SLOT_AD, this);
	}

	/**
	 * Unregisters in reverse order of init; running workers are not stopped here.
	 */
	public void destroy(final MOPlatform platform)
	{
		platform.slotUnregister(MOTransfer.SLOT_AD);
		platform.slotUnregister(MOTransfer.SLOT_UPLOAD);
		platform.slotUnregister(MOTransfer.SLOT_DOWNLOAD);
	}

	//	MOSlotListener

	@Override
	public void slotHandled(String aId, Map<String, Object> aArgs)
	{
		// The upload slot is registered but has no case here, so its messages are ignored.
		switch (aId)
		{
			case MOTransfer.SLOT_AD: {
				AThread th = (AThread)aArgs.get("arg.return");
				if (th != null && th.listener != null) {
					// info is passed exactly as the worker stored it, with no check.
					th.listener.adInfo(th.activity, th.info);
				}
				break;
			}
			case MOTransfer.SLOT_DOWNLOAD: {
				DThread th = (DThread)aArgs.get("arg.return");
				if (th != null && th.listener != null) {
					// The path is only for the log line; an empty path means no file was produced.
					String path = "";
					if (th.file != null) {
						path = th.file.getAbsolutePath();
					}
					MOLog.info("Transfer.downloaded: " + th.url + " " + path + " " + th.digest);
					th.listener.downloaded(th.context, th.url, th.file, th.digest);
				}
				break;
			}
		}
	}

	//	Writes the stream to the file and returns its MD5 digest as hex

	public static String saveTo(InputStream in, File f)
	{
		String digest = null;

		if (in != null && f != null) {
			FileOutputStream out = null;
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				out = new FileOutputStream(f);

				// Each chunk is written and hashed by count, not by buffer size, so a 2500-byte
				// stream could take reads of 1024, 1024 and 452 bytes and still hash exactly what
				// was saved.
				byte[] b = new byte[1024];
				int count;

				while ((count = in.read(b)) != -1) {
					out.write(b, 0, count);
					md.update(b, 0, count);
				}

				// If a read or write throws, the null digest tells the caller it failed, and the
				// finally below closes the file.
				out.close();

				byte[] sum = md.digest();

				// Turns the MD5 sum into the hex string that rename then uses as the file name.
				digest = MOUtil.toHexString(sum);
			}
			catch (IllegalArgumentException exception) {
				MOLog.info("Digest: " + exception);
			}
			catch (NoSuchAlgorithmException exception) {
				MOLog.info("Digest: " + exception);
			}
			catch (FileNotFoundException exception) {
				MOLog.info("File: " + exception);
			}
			catch (IOException exception) {
				MOLog.info("File: " + exception);
			}
			finally {
				try {
					// On the success path this is a second close, which a FileOutputStream
					// ignores.
					if (out != null) out.close();
				}
				catch (IOException exception) {
					MOLog.info("File: " + exception);
				}
			}
		}

		return digest;
	}

	//	File

	public static File rename(File file, String name)
	{
		File f = null;

		if (file != null && name != null && !name.isEmpty()) {
			File p;
			String path = file.getAbsolutePath();
			// Keeps everything up to and including the last '/' and appends name, so
			// /data/files/dl_3 with name abc becomes /data/files/abc; with no slash lastIndexOf
			// gives -1 and the path is just name.
			int slash = path.lastIndexOf('/');
			StringBuilder sb = new StringBuilder();

			sb.append(path, 0, slash + 1);
			sb.append(name);

			p = new File(sb.toString());
			// On failure null is returned and the original file keeps its old name.
			if (file.renameTo(p)) {
				f = p;
			}
		}

		return f;
	}

	//	Download
	//	MOTransfer.MODE_INTERNAL, MOTransfer.MODE_EXTERNAL, MOTransfer.MODE_FILE, MOTransfer.MODE_CACHE

	public void download(final Context context, final String url, final int mode, final DownloadListener listener)
	{
		if (context == null || url == null || url.isEmpty() || listener == null) {
			MOLog.error("Transfer.download: " + (context == null) + " " + (url == null || url.isEmpty()) + " " + (listener == null));
			return;
		}

		synchronized (this.dls) {
			// A call for a url already running is ignored even with a different mode or listener,
			// and that listener is never called.
			if (this.dls.containsKey(url) == false) {
				DThread th = new DThread();

				// dlc only changes under the dls lock, so each worker gets a distinct index.
				th.index = this.dlc++;
				th.mode = mode;
				th.context = context;
				th.url = url;
				th.listener = listener;

				// The entry is put before start so the finishing worker finds itself in the map
				// unless it was cancelled.
				this.dls.put(url, th);
				th.start();
			}
		}
	}

	public void downloadCancel(final String url)
	{
		if (url == null || url.isEmpty()) return;

		synchronized (this.dls) {
			// The entry is removed here, so the worker drops its result instead of posting it.
			DThread th = this.dls.remove(url);
			if (th != null) {
				// Interrupt only sets the thread's flag; the worker may still finish its request,
				// but it no longer owns the entry, so its result is dropped.
				th.interrupt();
			}
		}
	}

	//	Upload

	public void upload()
	{
	}

	//	Ad

	public void adInfo(final Activity activity, final String name, final int modifiers,
					   final int width, final int height, final AdListener listener)
	{
		if (activity == null || name == null || name.isEmpty() || listener == null) {
			MOLog.error("Transfer.adInfo: " + (activity == null) + " " + (name == null || name.isEmpty()) + " " + (listener == null));
			return;
		}
		MOLog.info("Transfer.adInfo: n" + name + " m" + modifiers + " w" + width + " h" + height);

		synchronized (this.als) {
			// As in download, a second request for a running name is ignored along with its
			// listener.
			if (this.als.containsKey(name) == false) {
				AThread th = new AThread();

				th.activity = activity;
				th.name = name;
				th.modifiers = modifiers;
				th.width = width;
				th.height = height;
				th.listener = listener;

				this.als.put(name, th);
				th.start();
			}
		}
	}

	public void adInfoCancel(final String name)
	{
		if (name == null || name.isEmpty()) return;

		synchronized (this.als) {
			// Removing the entry makes the worker drop its result; the worker may still run
			// MOClient.adInfo to the end.
			AThread th = this.als.remove(name);
			if (th != null) {
				th.interrupt();
			}
		}
	}
}
