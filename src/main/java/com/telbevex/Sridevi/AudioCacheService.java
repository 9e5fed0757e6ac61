/*
 * Keeps an in-memory audio cache map and drives three helper services by intent: a loader, a saver
 * and a file downloader, whose result broadcasts come back to three receivers registered in
 * onCreate. Commands arrive as onStartCommand actions (load, save, download, delete), and item
 * status changes in the map are re-sent as STATUS_CHANGE broadcasts and passed on to an optional
 * listener. Loading and saving are tracked by filename fields, so only replies for the current job
 * take effect. switchCache saves the loaded map first and parks the new name in pendingFilename,
 * which the saver receiver loads once the save ends in any way. Bound clients reach the service
 * through ServiceBinder and use the AudioCacheStore methods, which delegate to the map and return
 * empty defaults after onDestroy has cleared it.
 */
package com.telbevex.Sridevi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

	/**
	 * Name of the file whose map is current, set only by a LOADED reply. While it is empty,
	 * switchCache loads directly instead of saving first, and onDestroy saves nothing because
	 * saveCache ignores empty names.
	 */
	private String loadedFilename = "";
	/**
	 * File to load once the running save ends; cleared when that load starts, when it arrives, or
	 * when switchCache asks for the file already loaded.
	 */
	private String pendingFilename = "";

	/**
	 * Set when a job starts and cleared on its matching reply and whenever the matching receiver
	 * is registered or torn down.
	 */
	private boolean loading;
	private boolean saving;

	/**
	 * Null until the first job; replies are matched against these names, and a job for the same
	 * name is not started twice while it runs.
	 */
	private String loadingFilename;
	private String savingFilename;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Starts as a fresh map, is replaced wholesale by the map the loader sends back, and is set to
	 * null in onDestroy, which is why every delegate checks for null.
	 */
	private AudioCacheStore cache = new AudioCacheMap();

	/**
	 * Outside listener, told of each status change after the STATUS_CHANGE broadcast has gone out.
	 */
	private AudioCacheListener cacheListener;

	private final Handler handler = new Handler();

	/**
	 * All three saver outcomes end the same way: clear the save state, then start any pending
	 * load. Example: with a.dat loaded, switchCache("b.dat") saves a.dat; the SAVED reply for
	 * a.dat then calls loadCache("b.dat").
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if("com.telbevex.Sridevi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.telbevex.Sridevi.extra.FILENAME");

				// A reply for any file other than the one being saved, such as an older save, is
				// ignored.
				if(filename != null && filename.equals(savingFilename)) {
					sendSavedBroadcast(filename);
					saving = false;
					savingFilename = "";

					// The pending load starts only here, after the save of the old map has
					// finished, been cancelled or failed.
					if(pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if("com.telbevex.Sridevi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.telbevex.Sridevi.extra.FILENAME");

				if(filename != null && filename.equals(savingFilename)) {
					sendCancelledBroadcast(filename);
					saving = false;
					savingFilename = "";

					if(pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if("com.telbevex.Sridevi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.telbevex.Sridevi.extra.FILENAME");

				if(filename != null && filename.equals(savingFilename)) {
					// Save failures send the generic error, which carries no file name.
					sendErrorBroadcast();
					saving = false;
					savingFilename = "";

					if(pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if("com.telbevex.Sridevi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.telbevex.Sridevi.extra.FILENAME");

				// A LOADED reply counts only if it names the file that is still being loaded.
				if(filename != null && filename.equals(loadingFilename)) {
					loadedFilename = filename;
					// The cast requires the extra to be an AudioCacheMap; the whole current map is
					// swapped for it.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.telbevex.Sridevi.extra.AUDIO_CACHE");

					if(filename.equals(pendingFilename)) pendingFilename = "";

					// The new map does not carry the listener set in onCreate, so the same
					// forwarding listener is attached again; without it, status changes would stop
					// being broadcast.
					cache.setCacheListener(new AudioCacheListener() {
						@Override
						public final void onItemStatusChanged(String filename, CacheItem.Status status) {
							sendStatusBroadcast(filename, status);
							if(cacheListener != null) cacheListener.onItemStatusChanged(filename, status);
						}
					});

					// The LOADED broadcast goes out only after the new map and its listener are in
					// place, so receivers that query the service see the loaded data.
					sendLoadedBroadcast(filename);

					loading = false;
					loadingFilename = "";
				}
			}
			else if("com.telbevex.Sridevi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.telbevex.Sridevi.extra.FILENAME");

				if(filename != null && filename.equals(loadingFilename)) {
					sendCancelledBroadcast(filename);
					loading = false;
					loadingFilename = "";
				}
			}
			else if("com.telbevex.Sridevi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.telbevex.Sridevi.extra.FILENAME");

				if(filename != null && filename.equals(loadingFilename)) {
					sendErrorBroadcast();
					loading = false;
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Downloader replies are keyed by the FROM_URI extra and act only on items the current map
	 * contains, so replies for items of another map change nothing.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.telbevex.Sridevi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String filename = intent.getStringExtra("com.telbevex.Sridevi.extra.FROM_URI");

				if(filename != null && filename.length() > 0 && cache.containsItem(filename)) {
					String filePath = intent.getStringExtra("com.telbevex.Sridevi.extra.TO_PATH");

					cache.setItemStatus(filename, CacheItem.Status.DOWNLOADING);
					sendDownloadingBroadcast(filename, filePath);
				}
			}

			if ("com.telbevex.Sridevi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String filename = intent.getStringExtra("com.telbevex.Sridevi.extra.FROM_URI");
				if(filename != null && filename.length() > 0 && cache.containsItem(filename)) {
					String filePath = intent.getStringExtra("com.telbevex.Sridevi.extra.TO_PATH");

					// The downloaded flag is set before the status changes, so anything that reads
					// the item while the DOWNLOADED status is reported already finds it marked
					// downloaded.
					cache.setItemDownloaded(filename, true);
					cache.setItemStatus(filename, CacheItem.Status.DOWNLOADED);
					// The autoplay choice made in downloadItem travels through the downloader and
					// is handed back out with the DOWNLOADED broadcast.
					boolean autoPlay = intent.getBooleanExtra("com.telbevex.Sridevi.extra.AUTOPLAY", false);

					sendDownloadedBroadcast(filename, filePath, autoPlay);
				}
			} else if ("com.telbevex.Sridevi.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.telbevex.Sridevi.extra.FROM_URI");
				if(filename != null && filename.length() > 0 && cache.containsItem(filename)) {
					// A cancelled download only changes the item status; no cache-level broadcast
					// is sent beyond the status change.
					cache.setItemStatus(filename, CacheItem.Status.CANCELLED);
				}
			} else if ("com.telbevex.Sridevi.FileDownloader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.telbevex.Sridevi.extra.FROM_URI");
				if(filename != null && filename.length() > 0 && cache.containsItem(filename)) {
					cache.setItemStatus(filename, CacheItem.Status.ERROR);

					String message = intent.getStringExtra("com.telbevex.Sridevi.extra.ERROR_MESSAGE");
					// A message from the downloader gives an error tied to the file; without one,
					// the generic error is sent.
					if(message != null && message.length() > 0) {
						sendErrorBroadcast(filename, message);
					} else {
						sendErrorBroadcast();
					}
				}
			}
		}
	}

	/**
	 * Parcels the current map into the saver intent. Empty names are a no-op, and a second request
	 * for a file that is already being saved is dropped.
	 */
	private void saveCache(String fileName) {
		if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFilename)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			saveIntent.putExtra("com.telbevex.Sridevi.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			saveIntent.putExtra("com.telbevex.Sridevi.extra.FILENAME", fileName);

			saving = true;
			savingFilename = fileName;

			startService(saveIntent);
		}
	}

	/**
	 * Asks the loader service to read a file; the map arrives later through the LOADED reply.
	 * Nothing starts after onDestroy, because the map is null by then.
	 */
	void loadCache(String fileName) {
		if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFilename)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.telbevex.Sridevi.extra.FILENAME", fileName);

			loading = true;
			loadingFilename = fileName;

			startService(loadIntent);

			// Starting the pending file directly, without a save first, means it no longer waits.
			if(fileName.equals(pendingFilename)) pendingFilename = "";
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if(action.equals("com.telbevex.Sridevi.AudioCache.action.START")) {
			// starting the service is all this action does
		}
		else if (action.equals("com.telbevex.Sridevi.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.telbevex.Sridevi.extra.FILENAME");
			// With no file name given, save and load fall back to the same default file.
			if(fileName == null || fileName.length() == 0) fileName = "com.telbevex.Sridevi_cache.dat";

			saveCache(fileName);
		} else if (action.equals("com.telbevex.Sridevi.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.telbevex.Sridevi.extra.FILENAME");
			if(fileName == null || fileName.length() == 0) fileName = "com.telbevex.Sridevi_cache.dat";

			loadCache(fileName);
		} else if (action.equals("com.telbevex.Sridevi.AudioCache.action.SET_ITEM")) {
			// not handled
		} else if (action.equals("com.telbevex.Sridevi.AudioCache.action.DOWNLOAD")) {
			String filename = intent.getStringExtra("com.telbevex.Sridevi.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.telbevex.Sridevi.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.telbevex.Sridevi.extra.AUTOPLAY", false);

			// The result of downloadItem is not passed back to the caller of the start command.
			downloadItem(filename, overwrite, autoPlay);
		} else if (action.equals("com.telbevex.Sridevi.AudioCache.action.DELETE")) {
			String filename = intent.getStringExtra("com.telbevex.Sridevi.extra.FROM_URI");
			deleteItem(filename);
		}

		// The system will not recreate this service after killing it unless a new start command
		// arrives.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {

		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {

		// Returning true makes later binds go through onRebind.
		return true;
	}

	@Override
	public void onCreate() {

		// The preferences need a context before downloadItem and deleteItem ask whether caching is
		// enabled.
		CachePreferences.setContext(getApplicationContext());

		// The field initializer normally gives a fresh map here, so this mainly guards against a
		// null or shared empty map.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}

		cache.setCacheListener(new AudioCacheListener() {
			@Override
			public final void onItemStatusChanged(String filename, CacheItem.Status status) {
				sendStatusBroadcast(filename, status);
				if(cacheListener != null) cacheListener.onItemStatusChanged(filename, status);
			}
		});

		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telbevex.Sridevi.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.telbevex.Sridevi.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.telbevex.Sridevi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.telbevex.Sridevi.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				registerPackageReceiver(downloaderReceiver, filter);
			}
		}

		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telbevex.Sridevi.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.telbevex.Sridevi.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.telbevex.Sridevi.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				registerPackageReceiver(saverReceiver, filter);
				// Registering the receiver starts with no save in progress, since replies to any
				// earlier job would not reach it.
				saving = false;
				savingFilename = "";
			}
		}

		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telbevex.Sridevi.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.telbevex.Sridevi.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.telbevex.Sridevi.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				registerPackageReceiver(loaderReceiver, filter);
				loading = false;
				loadingFilename = "";
			}
		}
	}

	/**
	 * From Android 13, RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this app;
	 * older versions use the plain two-argument call.
	 */
	private void registerPackageReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}

		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}

		// The save runs before the map is cleared, since saveCache needs a non-null map. The saver
		// receiver is already unregistered, so this instance never sees the reply.
		saveCache(loadedFilename);

		// The map's listener is detached so it no longer calls back into the destroyed service.
		if(cache != null) cache.setCacheListener(null);
		cache = null;
	}

	@Override
	public final CacheItem getCacheItem(String filename) {
		// After onDestroy these delegates return empty defaults instead of touching the map.
		return cache != null ? cache.getCacheItem(filename) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final void setCacheListener(AudioCacheListener cacheListener) {
		this.cacheListener = cacheListener;
	}

	@Override
	public final void setItemProgress(String filename, int progress) {
		if(cache != null) cache.setItemProgress(filename, progress);
	}

	@Override
	public final void setItemProgressStatus(String filename, int progress, CacheItem.Status status) {
		if(cache != null) cache.setItemProgressStatus(filename, progress, status);
	}

	@Override
	public final void setItemStatus(String filename, CacheItem.Status status) {
		if(cache != null) cache.setItemStatus(filename, status);
	}

	@Override
	public final void setItemPath(String filename, String filepath) {
		if(cache != null) cache.setItemPath(filename, filepath);
	}

	@Override
	public final void setItemDownloaded(String filename, boolean downloaded) {
		if(cache != null) cache.setItemDownloaded(filename, downloaded);
	}

	@Override
	public final boolean containsItem(String filename) {
		return cache != null && cache.containsItem(filename);
	}

	@Override
	public final boolean hasFile(String filename) {
		return cache != null && cache.hasFile(filename);
	}

	@Override
	public final CacheItem.Status getItemStatus(String filename) {
		return cache != null ? cache.getItemStatus(filename) : CacheItem.Status.NONE;
	}

	@Override
	public final String getItemPath(String filename) {
		return cache != null ? cache.getItemPath(filename) : "";
	}

	@Override
	public final String getItemName(String filename) {
		return cache != null ? cache.getItemName(filename) : "";
	}

	@Override
	public final String createFilePath(String filename) {
		return cache != null ? cache.createFilePath(filename) : "";
	}

	/**
	 * Returns false for bad input, no map, or caching turned off. Example: overwrite false,
	 * hasFile true and the file on disk: status becomes READY, ALREADY_IN_CACHE is sent and true
	 * returns. If the file has vanished, it is downloaded again.
	 */
	public final boolean downloadItem(final String filename, boolean overwrite, boolean autoPlay) {

		if(cache == null || filename == null || filename.length() <= 0) return false;

		boolean alreadyInCache = !overwrite && cache.hasFile(filename);

		if (alreadyInCache) {

			String filePath = cache.getItemPath(filename);
			File itemFile = new File(filePath);

			if (itemFile.exists()) {
				cache.setItemStatus(filename, CacheItem.Status.READY);

				Intent itemCachedIntent = new Intent();
				itemCachedIntent.setAction("com.telbevex.Sridevi.AudioCache.broadcast.ALREADY_IN_CACHE");
				itemCachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				itemCachedIntent.putExtra("com.telbevex.Sridevi.extra.FROM_URI", filename);
				itemCachedIntent.putExtra("com.telbevex.Sridevi.extra.TO_PATH", filePath);
				itemCachedIntent.putExtra("com.telbevex.Sridevi.extra.AUTOPLAY", autoPlay);

				sendBroadcast(itemCachedIntent);

				return true;
			}
		}

		// The cached-file check runs before this one, so files already present are still served
		// while caching is disabled.
		if (!CachePreferences.isCacheEnabled()) return false;

		cache.setItemStatus(filename, CacheItem.Status.QUEUED);

		// The cache directory is created so the downloader has somewhere to write; the result of
		// mkdirs is not checked.
		File itemPathFile = new File(cache.getCacheDirectory());
		itemPathFile.mkdirs();

		String filePath = cache.createFilePath(filename);
		// The path is stored in the map first, and the intent reads it back from there, so the map
		// and the downloader agree on the target.
		cache.setItemPath(filename, filePath);

		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.telbevex.Sridevi.extra.FROM_URI", filename);
		downloadIntent.putExtra("com.telbevex.Sridevi.extra.TO_PATH", cache.getItemPath(filename));
		downloadIntent.putExtra("com.telbevex.Sridevi.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.telbevex.Sridevi.extra.AUTOPLAY", autoPlay);
		downloadIntent.putExtra("com.telbevex.Sridevi.extra.OVERWRITE", overwrite);

		// text/html is passed to the downloader as a type it should not accept for an audio item.
		ArrayList<String> mimeTypes = new ArrayList<String>();
		mimeTypes.add("text/html");
		downloadIntent.putStringArrayListExtra("com.telbevex.Sridevi.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

		startService(downloadIntent);

		return true;
	}

	/**
	 * Example: with a.dat loaded, switchCache("b.dat") sets pending b.dat and saves a.dat, and the
	 * saver receiver loads b.dat afterwards. switchCache("a.dat") only clears pending, and with
	 * nothing loaded the file is loaded at once.
	 */
	public final void switchCache(String fileName) {
		if (fileName.length() > 0) {
			if (loadedFilename == null || loadedFilename.length() == 0) {
				loadCache(fileName);
			} else {
				if (!fileName.equals(loadedFilename)) {
					// save the current cache first; the pending one is loaded once saving ends
					pendingFilename = fileName;
					saveCache(loadedFilename);
				} else {
					pendingFilename = "";
				}
			}
		}
	}

	/**
	 * Only an item whose status is DOWNLOADING gets a cancel request sent to the downloader;
	 * QUEUED items and all other states are left as they are.
	 */
	public final void cancelDownload(String filename) {
		if(cache == null || filename == null || filename.length() <= 0) return;

		CacheItem.Status itemStatus = cache.getItemStatus(filename);

		if(itemStatus != CacheItem.Status.QUEUED) {
			if(itemStatus == CacheItem.Status.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.telbevex.Sridevi.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.telbevex.Sridevi.extra.FROM_URI", filename);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns true whenever the item has a file, even though the delete itself runs later in
	 * DeleteFileTask and even if the stored path is empty. Returns false for bad input, caching
	 * turned off, or no file.
	 */
	public final boolean deleteItem(final String filename) {
		if(cache == null || filename == null || filename.length() <= 0 || !CachePreferences.isCacheEnabled()) return false;
		if(cache.hasFile(filename)) {
			final String filePath = cache.getItemPath(filename);

			if(filePath != null && filePath.length() > 0) {
				if(new File(filePath).exists()) {

					new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
						@Override
						public final void onDeleted(boolean deleted) {
							// On success the item goes back to READY and not downloaded; on
							// failure the item is left unchanged and an error naming the path is
							// sent.
							if(deleted) {
								setItemDownloaded(filename, false);
								setItemStatus(filename, CacheItem.Status.READY);
								sendDeletedBroadcast(filename, filePath);
							} else {
								String message = getString(R.string.unable_to_delete_file, filePath);
								sendErrorBroadcast(filename, message);
							}
						}
					}).execute(filePath);

				} else {
					// The file is already gone from disk, so only the item's flags are reset, and
					// no DELETED broadcast is sent.
					cache.setItemDownloaded(filename, false);
					cache.setItemStatus(filename, CacheItem.Status.READY);
				}
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * The status goes out as the enum constant's name, with the file under the FILE extra rather
	 * than FROM_URI.
	 */
	void sendStatusBroadcast(String filename, CacheItem.Status status) {
		final Intent itemStatusBroadcastIntent = new Intent();
		itemStatusBroadcastIntent.setAction("com.telbevex.Sridevi.AudioCache.broadcast.STATUS_CHANGE");
		itemStatusBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		itemStatusBroadcastIntent.putExtra("com.telbevex.Sridevi.extra.STATUS", status.name());
		itemStatusBroadcastIntent.putExtra("com.telbevex.Sridevi.extra.FILE", filename);
		sendBroadcast(itemStatusBroadcastIntent);
	}

	void sendDownloadingBroadcast(String filename, String filePath) {
		final Intent itemDownloadingBroadcastIntent = new Intent();
		itemDownloadingBroadcastIntent.setAction("com.telbevex.Sridevi.AudioCache.broadcast.DOWNLOADING");
		itemDownloadingBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		itemDownloadingBroadcastIntent.putExtra("com.telbevex.Sridevi.extra.FROM_URI", filename);
		itemDownloadingBroadcastIntent.putExtra("com.telbevex.Sridevi.extra.TO_PATH", filePath);
		sendBroadcast(itemDownloadingBroadcastIntent);
	}

	void sendDownloadedBroadcast(String filename, String filePath, boolean autoPlay) {
		final Intent itemDownloadedBroadcastIntent = new Intent();
		itemDownloadedBroadcastIntent.setAction("com.telbevex.Sridevi.AudioCache.broadcast.DOWNLOADED");
		itemDownloadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		itemDownloadedBroadcastIntent.putExtra("com.telbevex.Sridevi.extra.FROM_URI", filename);
		itemDownloadedBroadcastIntent.putExtra("com.telbevex.Sridevi.extra.TO_PATH", filePath);
		itemDownloadedBroadcastIntent.putExtra("com.telbevex.Sridevi.extra.AUTOPLAY", autoPlay);
		sendBroadcast(itemDownloadedBroadcastIntent);
	}

	void sendDeletedBroadcast(String filename, String filePath) {
		final Intent itemDeletedBroadcastIntent = new Intent();
		itemDeletedBroadcastIntent.setAction("com.telbevex.Sridevi.AudioCache.broadcast.DELETED");
		itemDeletedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		itemDeletedBroadcastIntent.putExtra("com.telbevex.Sridevi.extra.FROM_URI", filename);
		itemDeletedBroadcastIntent.putExtra("com.telbevex.Sridevi.extra.TO_PATH", filePath);
		sendBroadcast(itemDeletedBroadcastIntent);
	}

	void sendSavedBroadcast(String filename) {
		final Intent cacheSavedBroadcastIntent = new Intent();
		cacheSavedBroadcastIntent.setAction("com.telbevex.Sridevi.AudioCache.broadcast.SAVED");
		cacheSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cacheSavedBroadcastIntent.putExtra("com.telbevex.Sridevi.extra.FILENAME", filename);
		sendBroadcast(cacheSavedBroadcastIntent);
	}

	void sendLoadedBroadcast(String filename) {
		final Intent cacheLoadedBroadcastIntent = new Intent();
		cacheLoadedBroadcastIntent.setAction("com.telbevex.Sridevi.AudioCache.broadcast.LOADED");
		cacheLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cacheLoadedBroadcastIntent.putExtra("com.telbevex.Sridevi.extra.FILENAME", filename);
		sendBroadcast(cacheLoadedBroadcastIntent);
	}

	/**
	 * Loader and saver cancellations both send this same action, told apart only by the file name.
	 */
	void sendCancelledBroadcast(String filename) {
		final Intent cacheCancelledBroadcastIntent = new Intent();
		cacheCancelledBroadcastIntent.setAction("com.telbevex.Sridevi.AudioCache.broadcast.CANCELLED");
		cacheCancelledBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cacheCancelledBroadcastIntent.putExtra("com.telbevex.Sridevi.extra.FILENAME", filename);
		sendBroadcast(cacheCancelledBroadcastIntent);
	}

	/**
	 * The generic error carries an empty FILE extra and no message.
	 */
	void sendErrorBroadcast() {
		final Intent cacheErrorBroadcastIntent = new Intent();
		cacheErrorBroadcastIntent.setAction("com.telbevex.Sridevi.AudioCache.broadcast.ERROR");
		cacheErrorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cacheErrorBroadcastIntent.putExtra("com.telbevex.Sridevi.extra.FILE", "");
		sendBroadcast(cacheErrorBroadcastIntent);
	}

	void sendErrorBroadcast(String filename, String message) {
		final Intent cacheErrorBroadcastIntent = new Intent();
		cacheErrorBroadcastIntent.setAction("com.telbevex.Sridevi.AudioCache.broadcast.ERROR");
		cacheErrorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cacheErrorBroadcastIntent.putExtra("com.telbevex.Sridevi.extra.ERROR_MESSAGE", message);
		cacheErrorBroadcastIntent.putExtra("com.telbevex.Sridevi.extra.FILE", filename);
		sendBroadcast(cacheErrorBroadcastIntent);
	}
}
