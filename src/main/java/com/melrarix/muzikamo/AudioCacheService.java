/*
 * Manages a cache of downloaded audio files for the currently selected cache file and relays
 * results from helper services as its own local broadcasts. Requests arrive as start intents in
 * onStartCommand or through the bound AudioCache interface. Downloads go to FileDownloader, and
 * the item map is read through AudioCacheLoader and written through AudioCacheSaver. Four inner
 * receivers, registered in onCreate, turn the helpers' result broadcasts into changes to the
 * current map, the set of in-flight URIs and the active-download count. The service holds a
 * foreground notification while the count is above zero; when it reaches zero, a save runs if the
 * map changed since the last save, and the foreground ends.
 */
package com.melrarix.muzikamo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AudioCache;
import unnamed.DeleteFileTask;
import unnamed.LocalBinder;
import unnamed.StorageState;

public class AudioCacheService extends Service implements AudioCache {

    /**
     * Registry of item maps keyed by cache filename, static so every instance sees the same maps.
     * It stays null until the first registerCacheMap call with a non-empty name, and it is a
     * ConcurrentHashMap once created.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of startDownload calls that passed the in-progress check and have not yet been given
     * back. Every decrement clamps at zero, and reaching zero triggers saveIfChanged followed by
     * stopForeground.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight, which makes a repeat startDownload return early. The set is
     * created lazily by addDownloading, and each receiver resets it to null once its last entry is
     * removed.
     */
    private Set<String> downloadingUris;
    /**
     * Wall-clock times used by needsSave: lastChangeTime is bumped on each status change and each
     * applied load, and lastSaveTime is bumped only when the saver reports SAVED for
     * savingFilename.
     */
    private long lastChangeTime = 0;
    private long lastSaveTime = 0;
    /**
     * Cache filename of the save in progress, or "" for none. startSaver refuses a second save of
     * the same name until a SAVED, CANCELLED or ERROR result for it clears this.
     */
    private String savingFilename;
    /**
     * Cache filename of the load in progress, or "" for none. startLoader skips a request for the
     * same name until the loader receiver clears this.
     */
    private String loadingFilename;
    /**
     * Filename whose load is started once the running save ends. startLoader clears it when it
     * starts a load for that name.
     */
    private String pendingFilename = "";
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * False for a null set or a null URI, so callers need no null checks of their own.
     */
    private boolean isDownloading(String from) {
        return downloadingUris != null && from != null && downloadingUris.contains(from);
    }

    /**
     * Turns deletion results reported by the map into a DELETED broadcast on success, or into an
     * ERROR broadcast whose message is the delete_failed string formatted with the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.delete_failed, path));
        }
    };
    /**
     * Map of the current cache file. Many public methods check it for null because onDestroy sets
     * it to null.
     */
    AudioCacheMap cacheMap;
    LocalBroadcastManager broadcastManager;
    private AudioCache.StatusListener listener;
    /**
     * Name of the current cache file; "" means no file has been chosen yet. setCurrentFile is the
     * only shown method that changes it.
     */
    String currentFilename;


    /**
     * Built once in the constructor and attached as statusListener to every map that becomes
     * current, so all status changes take the same broadcast path.
     */
    private AudioCache.StatusListener mapStatusListener;

    /**
     * The first map gets only the delete listener here; onCreate attaches the status listener
     * before any request is handled.
     */
    public AudioCacheService() {
        this.cacheMap = new AudioCacheMap(this.mapListener);
        this.currentFilename = "";
        this.mapStatusListener = new AudioCache.StatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.Status status) {
                // Recording the change time here is what makes needsSave true, so the next release
                // to zero downloads, or onDestroy, starts a save.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.melrarix.muzikamo.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.melrarix.muzikamo.extra.STATUS", status.name());
                intent.putExtra("com.melrarix.muzikamo.extra.FILE", key);
                AudioCacheService.this.broadcastManager.sendBroadcast(intent);
                // The external listener is optional and is called after the broadcast has been
                // sent.
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(key, status);
                }

            }
        };
    }


    /**
     * Calls with a null or empty filename are ignored; a null map removes the entry, so
     * registerCacheMap(name, null) unregisters that name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }

        }
    }

    /**
     * Reads the "notfound_" flag that markNotFound writes to the private "AudioCacheService"
     * preferences. The filename must not be null because its length is read; an empty name returns
     * false without reading.
     */
    static boolean getNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }

        return notFound;
    }


    /**
     * Saves only the current map under currentFilename, and only when a change is newer than the
     * last confirmed save.
     */
    private void saveIfChanged() {
        if (this.needsSave()) {
            this.startSaver(this.currentFilename, this.cacheMap);
        }

    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already running.
     * Otherwise it registers the map under the filename, records savingFilename, and starts
     * AudioCacheSaver as a foreground service with that filename.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(this.savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            saveIntent.putExtra("com.melrarix.muzikamo.extra.FILENAME", filename);
            this.savingFilename = filename;
            ContextCompat.startForegroundService(this, saveIntent);
        }

    }

    /**
     * Returns null when the name is null or empty, when the registry has not been created, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(filename);
        }

        return cacheMap;
    }

    /**
     * Sets the flag that getNotFound reads. apply() writes asynchronously, but later reads in this
     * process see the new value at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }

    }

    /**
     * Example: a status change at 1000 ms after a save confirmed at 900 ms gives true; a SAVED at
     * 1200 ms makes it false until the next change.
     */
    private boolean needsSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused for every update, on channel "audio_cache", which onCreate creates on
     * Android O and later. startDownload resets the content text, and progress events set the text
     * and the bar.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.audio_cache_title)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * The set is created on first use, and adding a URI that is already present leaves the set
     * unchanged.
     */
    private void addDownloading(String from) {
        if (this.downloadingUris == null) {
            this.downloadingUris = new ArraySet<>();
        }

        this.downloadingUris.add(from);
    }


    /**
     * Error broadcast with an empty FILE extra and no ERROR_MESSAGE, used when no message or file
     * name is available.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.melrarix.muzikamo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrarix.muzikamo.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always writes the current map, whatever filename is given; an empty or null name makes
     * startSaver do nothing.
     */
    final void startSave(String filename) {
        this.startSaver(filename, this.cacheMap);
    }

    /**
     * Progress, status and downloaded flags are delegated to the current map, and these calls do
     * nothing once onDestroy has cleared the map.
     */
    public final void setProgress(String from, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(from, progress);
        }

    }


    public final void setStatus(String from, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(from, status);
        }

    }

    final void broadcastDownloaded(String from, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.melrarix.muzikamo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrarix.muzikamo.extra.FROM_URI", from);
        intent.putExtra("com.melrarix.muzikamo.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * When no map is registered for the name, a fresh empty map becomes current, is registered,
     * and its loader starts; the previous map's items are not carried over. When a map is
     * registered, it gets this service's listeners and, with merge set, absorbs the previous
     * current map before replacing it. With an empty name the registry lookup, the registration
     * and startLoader all do nothing, yet the fresh map still becomes current.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
            this.cacheMap.statusListener = this.mapStatusListener;
            registerCacheMap(filename, this.cacheMap);
            this.startLoader(filename);
        } else {
            cacheMap.deleteListener = this.mapListener;
            cacheMap.statusListener = this.mapStatusListener;
            if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }

            this.cacheMap = cacheMap;
        }

        this.currentFilename = filename;
    }


    /**
     * Returns true at once, without counting, when the URI is already in flight. Otherwise it
     * returns true when the file is already cached or a download has been queued, and false for a
     * null map, an empty URI, or storage that is not writable.
     */
    public final boolean startDownload(String from, boolean force, boolean play, PendingIntent autoplayIntent) {
        if (this.isDownloading(from)) {
            return true;
        } else {
            Notification notification = this.getNotificationBuilder().setContentText("").build();
            // Every call that gets past the in-progress check counts one active download and
            // enters the foreground. The receivers decrement the count on terminal events, and a
            // call that starts no download gives it back itself; at zero the foreground ends.
            ++this.activeDownloads;
            // The progress handler uses the same notification id with notify, so its updates
            // replace this notification instead of adding another.
            this.startForeground(2131296314, notification);
            if (this.cacheMap != null && from != null && from.length() > 0) {
                // force skips the cache check. An item that is marked downloaded but whose file is
                // missing falls through to a fresh download.
                if (!force && this.cacheMap.isDownloaded(from)) {
                    String outputFilename = this.cacheMap.getPath(from);
                    // Only an existing file counts as cached; the item is then marked READY and
                    // ALREADY_IN_CACHE is broadcast with its path.
                    if ((new File(outputFilename)).exists()) {
                        this.cacheMap.setStatus(from, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.melrarix.muzikamo.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.melrarix.muzikamo.extra.FROM_URI", from);
                        intent.putExtra("com.melrarix.muzikamo.extra.TO_PATH", outputFilename);
                        this.broadcastManager.sendBroadcast(intent);
                        if (play && autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, so the cached file still
                                // counts as a success.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                        this.releaseDownload();
                        return true;
                    }
                }

                // When StorageState reports storage as not writable, control skips to the final
                // release, which returns false.
                if (StorageState.isWritable()) {
                    this.cacheMap.setStatus(from, CacheItem.Status.QUEUED);
                    (new File(this.cacheMap.getDirectory())).mkdirs();
                    // The new name is stored in the map before getPath is read, so TO_PATH is read
                    // after the name has been recorded.
                    String outputFilename = this.cacheMap.createFileName(from);
                    this.cacheMap.setFileName(from, outputFilename);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.melrarix.muzikamo.extra.FROM_URI", from);
                    downloadIntent.putExtra("com.melrarix.muzikamo.extra.TO_PATH", this.cacheMap.getPath(from));
                    downloadIntent.putExtra("com.melrarix.muzikamo.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.melrarix.muzikamo.extra.AUTOPLAY", play);
                    // The downloader echoes this name back in its broadcasts, and
                    // FileDownloaderReceiver compares it with currentFilename to decide whether a
                    // result belongs here or goes to the updater.
                    downloadIntent.putExtra("com.melrarix.muzikamo.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    downloadIntent.putExtra("com.melrarix.muzikamo.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.melrarix.muzikamo.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    downloadIntent.putExtra("com.melrarix.muzikamo.extra.OVERWRITE", false);
                    ArrayList<String> arrayList = new ArrayList<>();
                    arrayList.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.melrarix.muzikamo.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
                    this.startService(downloadIntent);
                    // The URI is marked in flight only after the downloader has been started, and
                    // from then on repeat calls return early.
                    this.addDownloading(from);
                    return true;
                }
            }

            // Reached for a null map, a null or empty URI, or storage that is not writable; the
            // count taken above is given back.
            this.releaseDownload();
            return false;
        }
    }

    /**
     * Gives back one active download, as a finished download does.
     */
    private void releaseDownload() {
        this.activeDownloads--;
        // Clamping at zero means that extra releases never leave the count negative. The save is
        // started before the foreground ends.
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }
    }

    /**
     * Starts AudioCacheLoader with a plain startService unless the name is empty or that name is
     * already loading; a matching pendingFilename is cleared because its load is now running.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.melrarix.muzikamo.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(loadIntent);
            if (filename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }

    }


    /**
     * Tells listeners that a cached file was removed: FROM_URI carries the key and TO_PATH the
     * removed path.
     */
    final void broadcastDeleted(String from, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.melrarix.muzikamo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrarix.muzikamo.extra.FROM_URI", from);
        intent.putExtra("com.melrarix.muzikamo.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    public final void setSaved(String from, boolean downloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(from, downloaded);
        }

    }

    /**
     * FILE carries the key or cache filename the error concerns, and ERROR_MESSAGE carries the
     * text to show.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.melrarix.muzikamo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrarix.muzikamo.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.melrarix.muzikamo.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }


    /**
     * Shorthand for a download that does not force a refetch, does not autoplay, and has no
     * autoplay intent.
     */
    public final boolean downloadFile(String from) {
        return this.startDownload(from, false, false, null);
    }

    /**
     * Returns false when there is no map, the key is empty, storage is not writable, or the key is
     * not marked downloaded; otherwise it returns true, even when the stored path is empty and
     * nothing is done. A missing file only resets the flags, synchronously and without a
     * broadcast. An existing file is deleted by DeleteFileTask, and the result is reported in its
     * callback.
     */
    public final boolean deleteCachedFile(final String fileName) {
        if (this.cacheMap != null && fileName != null && fileName.length() > 0 && StorageState.isWritable() && this.cacheMap.isDownloaded(fileName)) {
            final String filePath = this.cacheMap.getPath(fileName);
            if (filePath != null && filePath.length() > 0) {
                if ((new File(filePath)).exists()) {
                    DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback() {

                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                // The callback reads the service's map at completion time, which
                                // is whichever map is current then, not necessarily the one from
                                // the time of the call.
                                AudioCacheService.this.cacheMap.setDownloaded(fileName, false);
                                // After a delete the item is marked READY and no longer
                                // downloaded, so a later startDownload fetches it again.
                                AudioCacheService.this.cacheMap.setStatus(fileName, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(fileName, filePath);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(fileName, AudioCacheService.this.getString(R.string.delete_failed, filePath));
                            }


                        }
                    });
                    task.execute(filePath);
                } else {
                    this.cacheMap.setDownloaded(fileName, false);
                    this.cacheMap.setStatus(fileName, CacheItem.Status.READY);
                }

                return true;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Without a map this returns CacheItem.empty() instead of null, so callers can read the result
     * directly.
     */
    public final CacheItem getItem(String from) {
        return this.cacheMap != null ? this.cacheMap.getItem(from) : CacheItem.empty();
    }

    /**
     * isCached checks whether the key has an entry in the map; hasFile checks the map's downloaded
     * flag. Neither one checks the disk.
     */
    public final boolean isCached(String from) {
        return this.cacheMap != null && this.cacheMap.contains(from);
    }

    public final boolean hasFile(String from) {
        return this.cacheMap != null && this.cacheMap.isDownloaded(from);
    }


    /**
     * Returns "" when no map is current.
     */
    public final String getPath(String from) {
        return this.cacheMap != null ? this.cacheMap.getPath(from) : "";
    }

    /**
     * The path a cached file of that name has in the map's directory.
     */
    public final String getFilePath(String fileName) {
        // Example: a directory "d" and fileName "a.mp3" give "d/a.mp3" on Android, where the
        // separator is "/". The file does not have to exist.
        return this.cacheMap != null ? this.cacheMap.getDirectory() + File.separator + fileName : "";
    }


    /**
     * LOADED names the cache file whose items were applied; CANCELLED names the save or load that
     * was cancelled.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melrarix.muzikamo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrarix.muzikamo.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }


    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melrarix.muzikamo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrarix.muzikamo.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }


    /**
     * Each bind returns a new LocalBinder that wraps this service, so bound clients call the
     * AudioCache methods on it directly.
     */
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }


    /**
     * The broadcast manager and the notification channel are set up before anything else uses
     * them. Each receiver is registered only if its field is still null, and savingFilename and
     * loadingFilename are reset to "" so that no stale name blocks a save or load.
     */
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A low-importance channel, hidden on the lock screen, with no badge, lights or
            // vibration, for the ongoing download notification.
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_cache_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared AudioCacheMap.EMPTY instance is replaced, so the listener set
        // below goes onto a map owned by this service.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }

        this.cacheMap.statusListener = this.mapStatusListener;
        if (this.downloaderReceiver == null) {
            // The downloader receiver listens for DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and
            // ERROR, all with the default category that the helper broadcasts add.
            IntentFilter downloaderFilter = new IntentFilter("com.melrarix.muzikamo.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.melrarix.muzikamo.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.melrarix.muzikamo.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.melrarix.muzikamo.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.melrarix.muzikamo.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.melrarix.muzikamo.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.melrarix.muzikamo.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.melrarix.muzikamo.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.melrarix.muzikamo.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.melrarix.muzikamo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.melrarix.muzikamo.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.melrarix.muzikamo.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFilename = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.melrarix.muzikamo.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.melrarix.muzikamo.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.melrarix.muzikamo.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }

    }


    /**
     * Receivers are unregistered first so that no result arrives mid-teardown. saveIfChanged must
     * run before cacheMap is cleared, because startSaver does nothing with a null map. The
     * listeners are then detached from the map, which may still be held in the static registry.
     */
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }

        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * No extra work is done on low memory or task removal beyond the defaults.
     */
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * The intent and its action must not be null, because getAction() is called on it directly.
     * START only starts the service, SET_ITEM does nothing, and unknown actions are ignored.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String filename;
        if (!action.equals("com.melrarix.muzikamo.AudioCache.action.START")) {
            if (action.equals("com.melrarix.muzikamo.AudioCache.action.SAVE_CACHE")) {
                filename = intent.getStringExtra("com.melrarix.muzikamo.extra.FILENAME");
                // A missing or empty FILENAME falls back to the current cache file; when both are
                // empty, startSave receives the empty name and does nothing.
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }

                // With ONLY_IF_CHANGED set, the save runs only when needsSave reports a change
                // newer than the last confirmed save.
                boolean skipIfUnchanged = intent.getBooleanExtra("com.melrarix.muzikamo.extra.ONLY_IF_CHANGED", false);
                if (!skipIfUnchanged || this.needsSave()) {
                    this.startSave(filename);
                }
            } else if (action.equals("com.melrarix.muzikamo.AudioCache.action.LOAD_CACHE")) {
                filename = intent.getStringExtra("com.melrarix.muzikamo.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }

                this.startLoader(filename);
            } else if (action.equals("com.melrarix.muzikamo.AudioCache.action.SET_ITEM")) {
                // SET_ITEM is accepted but does nothing
            } else if (action.equals("com.melrarix.muzikamo.AudioCache.action.DOWNLOAD")) {
                filename = intent.getStringExtra("com.melrarix.muzikamo.extra.FROM_URI");
                // OVERWRITE becomes the force flag, so an already cached file is downloaded again.
                this.startDownload(filename, intent.getBooleanExtra("com.melrarix.muzikamo.extra.OVERWRITE", false), intent.getBooleanExtra("com.melrarix.muzikamo.extra.AUTOPLAY", false), intent.getParcelableExtra("com.melrarix.muzikamo.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.melrarix.muzikamo.AudioCache.action.DELETE")) {
                filename = intent.getStringExtra("com.melrarix.muzikamo.extra.FROM_URI");
                this.deleteCachedFile(filename);
            }
        }


        return START_NOT_STICKY;
    }


    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }


    /**
     * Returning true makes Android call onRebind when a client binds again later.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Downloader results apply to the current map when the echoed cache filename matches
     * currentFilename, or when the current map already holds the URI. DOWNLOADED results for any
     * other cache file also go to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.melrarix.muzikamo.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent;
            if (cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename)) {
                isCurrent = true;
            } else {
                isCurrent = false;
            }

            // DOWNLOADING marks the item and adds the URI to the in-flight set, so a repeat
            // startDownload returns early, then rebroadcasts the event.
            if ("com.melrarix.muzikamo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String downloadingUri = intent.getStringExtra("com.melrarix.muzikamo.extra.FROM_URI");
                if (downloadingUri != null && downloadingUri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(downloadingUri)) {
                        String downloadingPath = intent.getStringExtra("com.melrarix.muzikamo.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setStatus(downloadingUri, CacheItem.Status.DOWNLOADING);
                        AudioCacheService.this.addDownloading(downloadingUri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.melrarix.muzikamo.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.melrarix.muzikamo.extra.FROM_URI", downloadingUri);
                        broadcast.putExtra("com.melrarix.muzikamo.extra.TO_PATH",
                                downloadingPath);
                        AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            // DOWNLOADED sets the item's flag and status, runs autoplay if asked, drops the URI
            // from the in-flight set, broadcasts, and may release a download.
            if ("com.melrarix.muzikamo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.melrarix.muzikamo.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    String toPath;
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(from)) {
                        toPath = intent.getStringExtra("com.melrarix.muzikamo.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(from, true);
                        AudioCacheService.this.cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.melrarix.muzikamo.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melrarix.muzikamo.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Only downloads that this service counted give back a count. Example:
                        // with two downloads counted, the first DOWNLOADED takes the count to 1
                        // and the foreground stays; the second takes it to 0, saves if changed,
                        // and stops the foreground.
                        boolean wasDownloading;
                        if (!isCurrent && !AudioCacheService.this.isDownloading(from)) {
                            wasDownloading = false;
                        } else {
                            wasDownloading = true;
                        }

                        // The set goes back to null when empty, which isDownloading treats the
                        // same as an empty set.
                        if (AudioCacheService.this.downloadingUris != null) {
                            AudioCacheService.this.downloadingUris.remove(from);
                            if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                AudioCacheService.this.downloadingUris = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(from, toPath);
                        if (wasDownloading) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }



                    // the download belongs to another cache file: let the updater record it there
                    if (!isCurrent) {
                        toPath = intent.getStringExtra("com.melrarix.muzikamo.extra.TO_PATH");
                        // The hand-off needs a cache filename, a URI and a path; without them it
                        // returns. When the current map also holds the URI, both that map and the
                        // updater have already been updated by this point.
                        if (cacheFilename == null || cacheFilename.isEmpty() || from == null || from.isEmpty() || toPath == null || toPath.isEmpty()) {
                            return;
                        }

                        Intent updateIntent = new Intent("com.melrarix.muzikamo.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All downloader extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT, before the updater-specific ones are added.
                            updateIntent.putExtras(intent.getExtras());
                        }

                        updateIntent.putExtra("com.melrarix.muzikamo.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        updateIntent.putExtra("com.melrarix.muzikamo.extra.KEY", from);
                        updateIntent.putExtra("com.melrarix.muzikamo.extra.PATH", toPath);
                        // AudioCacheUpdater runs as a foreground service, and its results come
                        // back to AudioCacheUpdaterReceiver.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            } else {
                String uri;
                // PROGRESS changes only the notification, not the map.
                if ("com.melrarix.muzikamo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    uri = intent.getStringExtra("com.melrarix.muzikamo.extra.FROM_URI");
                    if (uri != null && uri.length() > 0) {
                        if (isCurrent || AudioCacheService.this.cacheMap.contains(uri)) {
                            long progressBytes = intent.getLongExtra("com.melrarix.muzikamo.extra.PROGRESS_BYTES", 0L);
                            long totalBytes = intent.getLongExtra("com.melrarix.muzikamo.extra.TOTAL_BYTES", 0L);
                            String toPath = intent.getStringExtra("com.melrarix.muzikamo.extra.TO_PATH");
                            String displayName;
                            if (toPath != null) {
                                // The display name is the text after the last '/', or after the
                                // last '\' when there is no '/'. With neither, the whole path is
                                // shown; a missing path shows empty text.
                                int separator = toPath.lastIndexOf('/');
                                if (separator < 0) {
                                    separator = toPath.lastIndexOf('\\');
                                }

                                displayName = toPath;
                                if (separator >= 0) {
                                    displayName = toPath.substring(separator + 1);
                                }
                            } else {
                                displayName = "";
                            }

                            NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder();
                            builder = builder.setContentText(displayName);
                            // Byte counts are cast to int for the progress bar. When TOTAL_BYTES
                            // is missing, both values default to 0, which gives a bar with a
                            // maximum of 0.
                            Notification notification = builder.setProgress((int) totalBytes, (int) progressBytes, false).build();
                            // Reusing the foreground notification id replaces that notification in
                            // place.
                            AudioCacheService.this.notificationManager.notify(2131296314, notification);
                        }
                    }
                } else if ("com.melrarix.muzikamo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    // CANCELLED marks the item cancelled and, for a counted download, gives back
                    // its count like a finished one.
                    uri = intent.getStringExtra("com.melrarix.muzikamo.extra.FROM_URI");
                    if (uri != null && uri.length() > 0) {
                        if (isCurrent || AudioCacheService.this.cacheMap.contains(uri)) {
                            AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                            if (isCurrent || AudioCacheService.this.isDownloading(uri)) {
                                if (AudioCacheService.this.downloadingUris != null) {
                                    AudioCacheService.this.downloadingUris.remove(uri);
                                    if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                        AudioCacheService.this.downloadingUris = null;
                                    }
                                }

                                AudioCacheService.this.activeDownloads--;
                                if (AudioCacheService.this.activeDownloads <= 0) {
                                    AudioCacheService.this.activeDownloads = 0;
                                    AudioCacheService.this.saveIfChanged();
                                    AudioCacheService.this.stopForeground(true);
                                }
                            }
                        }
                    }
                } else if ("com.melrarix.muzikamo.FileDownloader.broadcast.ERROR".equals(action)) {
                    // ERROR marks the item failed, broadcasts the downloader's message or a
                    // generic error, and gives back a counted download's count.
                    uri = intent.getStringExtra("com.melrarix.muzikamo.extra.FROM_URI");
                    if (uri != null && uri.length() > 0) {
                        if (isCurrent || AudioCacheService.this.cacheMap.contains(uri)) {
                            AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                            String errorMessage = intent.getStringExtra("com.melrarix.muzikamo.extra.ERROR_MESSAGE");
                            if (errorMessage != null && errorMessage.length() > 0) {
                                AudioCacheService.this.broadcastErrorMessage(uri, errorMessage);
                            } else {
                                AudioCacheService.this.broadcastGenericError();
                            }

                            if (isCurrent || AudioCacheService.this.isDownloading(uri)) {
                                if (AudioCacheService.this.downloadingUris != null) {
                                    AudioCacheService.this.downloadingUris.remove(uri);
                                    if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                        AudioCacheService.this.downloadingUris = null;
                                    }
                                }

                                AudioCacheService.this.activeDownloads--;
                                if (AudioCacheService.this.activeDownloads <= 0) {
                                    AudioCacheService.this.activeDownloads = 0;
                                    AudioCacheService.this.saveIfChanged();
                                    AudioCacheService.this.stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }

        }

    }

    /**
     * Only results for savingFilename are used, so results for any other name leave the state
     * unchanged. Every handled result clears savingFilename and starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {


        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.melrarix.muzikamo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.melrarix.muzikamo.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Only SAVED moves lastSaveTime forward; after CANCELLED or ERROR, needsSave
                    // stays true, so a later release or onDestroy tries again.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.melrarix.muzikamo.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.melrarix.muzikamo.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else {
                if ("com.melrarix.muzikamo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    filename = intent.getStringExtra("com.melrarix.muzikamo.extra.FILENAME");
                    if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                        AudioCacheService.this.broadcastCancelled(filename);
                        AudioCacheService.this.savingFilename = "";
                        if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                            AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                            AudioCacheService.this.pendingFilename = "";
                        }
                    }
                } else {
                    if ("com.melrarix.muzikamo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        filename = intent.getStringExtra("com.melrarix.muzikamo.extra.FILENAME");
                        if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                            AudioCacheService.this.broadcastGenericError();
                            AudioCacheService.this.savingFilename = "";
                            if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                                AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                                AudioCacheService.this.pendingFilename = "";
                            }
                        }
                    }

                }
            }
        }


    }

    /**
     * Applies loader results, either as the normal load of the current cache file or, when
     * MERGE_AND_DELETE is set, as the merging of another cache file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {


        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cancelledFilename;
            boolean mergeAndDelete;
            String filename;
            if ("com.melrarix.muzikamo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.melrarix.muzikamo.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }

                // merge the loaded cache into the current one and delete its file
                if (intent.getBooleanExtra("com.melrarix.muzikamo.extra.MERGE_AND_DELETE", false)) {
                    // The merge runs only for a name other than currentFilename that has a
                    // registered map. That map absorbs the current one, becomes current, and is
                    // registered under currentFilename; the old file's private stream file is then
                    // deleted, its not-found flag set, and its registry entry removed.
                    mergeAndDelete = false;
                    if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                        if (cacheMap == null) {
                            mergeAndDelete = false;
                        } else {
                            mergeAndDelete = true;
                        }

                        if (cacheMap != null) {
                            cacheMap.deleteListener = AudioCacheService.this.mapListener;
                            cacheMap.statusListener = AudioCacheService.this.mapStatusListener;
                            if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                cacheMap.merge(AudioCacheService.this.cacheMap);
                            }

                            AudioCacheService.this.cacheMap = cacheMap;
                            AudioCacheService.registerCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);

                            File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
                            String cachePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                // The delete result is ignored; the name is marked not found
                                // whatever the outcome.
                                DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback() {
                                    @Override
                                    public final void onComplete(boolean success) {

                                    }
                                });
                                task.execute(cachePath);
                            }

                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            if (filename.length() > 0 && AudioCacheService.cacheMaps != null) {
                                AudioCacheService.cacheMaps.remove(filename);
                            }
                        }
                    }

                    // Bumping lastChangeTime makes the next saveIfChanged write the merged map
                    // under currentFilename; LOADED carries the merged name.
                    if (mergeAndDelete) {
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }

                    return;
                }

                // Results for any name other than currentFilename are ignored. setCurrentFile
                // merges the previous current map into the loaded one; if nothing was registered,
                // its startLoader call is skipped because loadingFilename still holds this name
                // until the line below clears it.
                if (filename.equals(AudioCacheService.this.currentFilename)) {
                    AudioCacheService.this.setCurrentFile(filename, true);
                    if (filename.equals(AudioCacheService.this.pendingFilename)) {
                        AudioCacheService.this.pendingFilename = "";
                    }

                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.melrarix.muzikamo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // CANCELLED is acted on only for the load in progress, which it reports and then
                // clears.
                cancelledFilename = intent.getStringExtra("com.melrarix.muzikamo.extra.FILENAME");
                if (cancelledFilename != null && cancelledFilename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(cancelledFilename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else {
                if ("com.melrarix.muzikamo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    filename = intent.getStringExtra("com.melrarix.muzikamo.extra.FILENAME");
                    // In merge mode a missing file is only recorded as not found; markNotFound
                    // ignores a null or empty name. Otherwise a missing file for the load in
                    // progress is reported as a generic error.
                    if (intent.getBooleanExtra("com.melrarix.muzikamo.extra.MERGE_AND_DELETE", false)) {
                        AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastGenericError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                } else if ("com.melrarix.muzikamo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    filename = intent.getStringExtra("com.melrarix.muzikamo.extra.FILENAME");
                    mergeAndDelete = intent.getBooleanExtra("com.melrarix.muzikamo.extra.MERGE_AND_DELETE", false);
                    // Errors in merge mode produce no broadcast and leave loadingFilename as it
                    // is.
                    if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastGenericError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Handles the results of updates to other cache files that were started from
     * FileDownloaderReceiver. Only URIs still in the in-flight set give back a download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {


        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String uri;
            String path;
            if ("com.melrarix.muzikamo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                uri = intent.getStringExtra("com.melrarix.muzikamo.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    path = intent.getStringExtra("com.melrarix.muzikamo.extra.PATH");
                    // Autoplay runs from the extras that were copied in from the original
                    // downloader broadcast.
                    if (intent.getBooleanExtra("com.melrarix.muzikamo.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.melrarix.muzikamo.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    if (AudioCacheService.this.isDownloading(uri)) {
                        if (AudioCacheService.this.downloadingUris != null) {
                            AudioCacheService.this.downloadingUris.remove(uri);
                            if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                AudioCacheService.this.downloadingUris = null;
                            }
                        }

                        // DOWNLOADED is broadcast whether or not the URI was counted; only the
                        // release of the count depends on it.
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.melrarix.muzikamo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR send no broadcast here; they only drop the URI from the
                // in-flight set and release its download count.
                uri = intent.getStringExtra("com.melrarix.muzikamo.extra.KEY");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.isDownloading(uri)) {
                    if (AudioCacheService.this.downloadingUris != null) {
                        AudioCacheService.this.downloadingUris.remove(uri);
                        if (AudioCacheService.this.downloadingUris.isEmpty()) {
                            AudioCacheService.this.downloadingUris = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.melrarix.muzikamo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.melrarix.muzikamo.extra.KEY");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.isDownloading(uri)) {
                    if (AudioCacheService.this.downloadingUris != null) {
                        AudioCacheService.this.downloadingUris.remove(uri);
                        if (AudioCacheService.this.downloadingUris.isEmpty()) {
                            AudioCacheService.this.downloadingUris = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }

        }
    }
}
