/*
 * Drives the Audio605513 activity under Robolectric as a user would: clicking list rows, player
 * buttons and the seek bar, picking context and options items, and answering dialogs and
 * permission prompts. Each test then checks the views, the bound AudioService and
 * AudioCacheService instances, and the intents the screen starts. open() clears the static
 * playlist and cache-map state before building the activity, so no test inherits another's data.
 * After each action, settle() runs queued main-looper work and any started services so assertions
 * see the outcome. Manager playlists are faked by setting the manager's current playlist and
 * sending its local broadcast.
 */
package com.melrarix.muzikamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The screen, used as a user uses it, with the host's part done by Host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio605513Test {

    /**
     * Loopback URI for the stream track of deliverPlaylist; the cache tests use it as the cache
     * key and as the FROM_URI they expect in download and cancel intents.
     */
    private static final String REMOTE = "http://127.0.0.1:9/remote.mp3";

    private Application app;
    private Host host;
    /**
     * The same instances the activity binds to, kept so tests can assert on playback and cache
     * state directly.
     */
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Audio605513> controller;
    private Audio605513 screen;

    @Before
    public void open() {
        this.app = RuntimeEnvironment.getApplication();
        // Every MediaPlayer source reports a 2000 ms duration with no preparation delay, which is
        // why a started track shows a length of "0:02".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Static state survives between tests in one JVM; clearing it here keeps a playlist or
        // cache map from an earlier test out of this one.
        Audio605513_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        this.host = new Host(this.app);
        // AudioCacheTest shows that downloadFile refuses to work while storage is unmounted, so
        // storage is mounted before anything comes up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both services are prepared before the activity is built so its binds during setup()
        // reach these instances and not fresh ones.
        this.player = this.host.bindable(AudioService.class, "com.melrarix.muzikamo.audio.action.START");
        this.cache = this.host.bindable(AudioCacheService.class, null);
        this.controller = Robolectric.buildActivity(Audio605513.class).setup();
        this.screen = this.controller.get();
        // Lets the binds and any start-up broadcasts finish before a test looks at the screen.
        this.settle();
    }

    @After
    public void close() {
        // The activity is taken through pause, stop and destroy before Host destroys the services
        // it made.
        this.controller.pause().stop().destroy();
        this.host.destroyServices();
    }

    private void settle() {
        // Runs every task queued on the main looper, including callbacks posted from service work,
        // before started services are drained.
        shadowOf(Looper.getMainLooper()).idle();
        this.host.runStartedServices();
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s, settling on each pass so results posted from
     * background threads get delivered; fails if the condition is still false.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            this.settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) this.screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return this.screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private RecyclerView list() {
        return (RecyclerView) this.screen.findViewById(R.id.my_recycler_view);
    }

    /**
     * The group id picks the context action and the item id is the track's row; the tests use
     * groups 3 alarm, 4 share, 6 details, 11 download, 13 cancel, 18 reset progress and 19 delete,
     * so context(6, 0) opens details for the first row.
     */
    private void context(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        this.screen.onContextItemSelected(item);
    }

    private void allowWriteSettings(boolean allowed) {
        // Settings.System.canWrite reads this app-op for the app's uid and package; MODE_ERRORED
        // makes it return false.
        shadowOf((AppOpsManager) this.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), this.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Menu optionsMenu() {
        // A PopupMenu only supplies an empty Menu; running create and then prepare gives the
        // checked states the screen sets from its current modes.
        Menu menu = new PopupMenu(this.screen, this.screen.findViewById(R.id.toolbar)).getMenu();
        this.screen.onCreateOptionsMenu(menu);
        this.screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Hands the screen a playlist with one asset track and one remote track, as the manager does. */
    private Playlist deliverPlaylist(String action) {
        // The four arrays run in parallel by index: file, title, an empty third field and type, so
        // track 0 is the asset "track1.mp3" titled "One" and track 1 is REMOTE titled "Two".
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this.app);
        expander.id = "Audio605513/playlist_1044488_878860_605513";
        expander.setTracks(new String[] {"track1.mp3", REMOTE}, new String[] {"One", "Two"},
                new String[] {"", ""}, new String[] {"asset", "stream"});
        Playlist playlist = expander.build();
        Audio605513_PlaylistManager.setCurrentPlaylist(playlist);
        // The screen reads the manager's current playlist when it gets this broadcast; action
        // completes the name, e.g. PLAYLIST_LOADED.
        LocalBroadcastManager.getInstance(this.app).sendBroadcast(
                new Intent("com.melrarix.muzikamo.Audio605513.PlaylistManager.broadcast." + action));
        this.settle();
        return playlist;
    }

    @Test
    public void opensWithTitleTracksAndPlayerBar() {
        // Before any manager playlist arrives, the screen shows its own two-track list and, with
        // nothing playing, "No track" and play rather than pause.
        assertEquals("Music", this.screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = this.list();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("First Light", ((TextView) list.getChildAt(0).findViewById(R.id.track_title)).getText().toString());
        assertEquals("No track", this.text(R.id.track_now_playing));
        assertTrue(this.shown(R.id.playImageButton) && this.shown(R.id.prevImageButton) && this.shown(R.id.nextImageButton)
                && this.shown(R.id.playbackModeImageButton) && this.shown(R.id.loopImageButton) && this.shown(R.id.track_progress));
        assertFalse(this.shown(R.id.pauseImageButton));
    }

    @Test
    public void playsPausesSkipsAndSeeks() {
        // Row 1 is the second track; its length reads "0:02" from the 2000 ms media info set in
        // open().
        this.list().getChildAt(1).performClick();
        this.settle();
        assertTrue(this.player.isPlaying());
        assertEquals("Evening Tide", this.text(R.id.track_now_playing));
        assertEquals("0:02", this.text(R.id.track_length));
        assertTrue(this.shown(R.id.pauseImageButton));

        this.screen.findViewById(R.id.pauseImageButton).performClick();
        this.settle();
        assertTrue(this.player.isPaused());
        assertTrue(this.shown(R.id.playImageButton));
        this.screen.findViewById(R.id.playImageButton).performClick();
        this.settle();
        assertTrue(this.player.isPlaying() && this.shown(R.id.pauseImageButton));

        // From the second track, previous goes to the first and next comes back.
        this.screen.findViewById(R.id.prevImageButton).performClick();
        this.settle();
        assertEquals("First Light", this.player.getCurrentItem().title);
        this.screen.findViewById(R.id.nextImageButton).performClick();
        this.settle();
        assertEquals("Evening Tide", this.player.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) this.screen.findViewById(R.id.track_progress);
        // The listener is called directly with fromUser true, as a drag; 1500 ms shows as "0:01",
        // whole seconds only.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        this.settle();
        assertEquals(1500, this.player.getPosition());
        assertEquals("0:01", this.text(R.id.track_position));
    }

    @Test
    public void shuffleAndRepeatFollowButtonsAndMenu() {
        // One click each moves playback to SHUFFLE, stored in the activity's preferences under
        // PLAYLIST_MODE, and repeat to ONE_TRACK.
        this.screen.findViewById(R.id.playbackModeImageButton).performClick();
        this.screen.findViewById(R.id.loopImageButton).performClick();
        assertEquals("SHUFFLE", this.app.getSharedPreferences("com.melrarix.muzikamo.AudioActivity", 0).getString("PLAYLIST_MODE", ""));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.player.getRepeatMode());
        assertEquals(Playlist.PlaybackMode.SHUFFLE, this.player.getPlaybackMode());
        Menu menu = this.optionsMenu();
        assertTrue(menu.findItem(R.id.playback_mode_shuffle_menu_item).isChecked());
        assertTrue(menu.findItem(R.id.repeat_one_track_menu_item).isChecked());

        // A second loop click moves ONE_TRACK on to ALL_TRACKS.
        this.screen.findViewById(R.id.loopImageButton).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.player.getRepeatMode());
        // Menu items set the modes directly; the menu is rebuilt afterwards because checked states
        // are only set while preparing it.
        this.screen.onOptionsItemSelected(menu.findItem(R.id.repeat_off_menu_item));
        this.screen.onOptionsItemSelected(menu.findItem(R.id.playback_mode_sequential_menu_item));
        assertEquals(Playlist.RepeatMode.OFF, this.player.getRepeatMode());
        menu = this.optionsMenu();
        assertTrue(menu.findItem(R.id.playback_mode_sequential_menu_item).isChecked());
        assertTrue(menu.findItem(R.id.repeat_off_menu_item).isChecked());
    }

    @Test
    public void managerPlaylistsReplaceTheListAndANotLoadedOneIsExpanded() {
        Playlist loaded = this.deliverPlaylist("PLAYLIST_LOADED");
        assertEquals(2, this.list().getAdapter().getItemCount());
        assertEquals("Two", ((TextView) this.list().getChildAt(1).findViewById(R.id.track_title)).getText().toString());
        // Identity check: the player gets the very object the manager holds, not a copy.
        assertTrue(this.player.getPlaylist() == loaded);

        LocalBroadcastManager.getInstance(this.app).sendBroadcast(
                new Intent("com.melrarix.muzikamo.Audio605513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
        // Only the looper is idled, not settle(), so the started EXPAND service stays in the queue
        // for inspection instead of being run and consumed.
        shadowOf(Looper.getMainLooper()).idle();
        Intent expand = shadowOf(this.app).getNextStartedService();
        assertEquals("com.melrarix.muzikamo.Audio605513.PlaylistManager.action.EXPAND", expand.getAction());
    }

    @Test
    public void sharesTheTrackOrTheScreen() {
        // Sharing a track builds "Listening to " plus its title; sharing from the options menu
        // uses the screen title "Music" instead.
        this.context(4, 0);
        assertEquals("Listening to First Light", shadowOf(this.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        this.screen.onOptionsItemSelected(this.optionsMenu().findItem(R.id.shareMenuItem));
        Intent share = shadowOf(this.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Music", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void detailsShowTheAssetStreamInfo() throws InterruptedException {
        // A progress dialog shows at once while the stream info is read in the background; the
        // info dialog replaces it once showingTrackInfo is set.
        this.context(6, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        this.await(() -> this.screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String details = ((TextView) dialog.findViewById(R.id.track_info_shoutcast)).getText().toString();
        // The details text is passed as the failure message so a mismatch shows what was read from
        // track1.mp3.
        assertTrue(details, details.contains("Bit rate: 32 kbps") && details.contains("Sample rate: 22050 Hz") && details.contains("Channels: 1"));
    }

    @Test
    public void alarmGoesThroughBothPermissionStepsToTheRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With writing to system settings denied, the alarm item first asks through a dialog whose
        // positive button opens the system settings screen for a result.
        this.allowWriteSettings(false);
        assertFalse(Settings.System.canWrite(this.app));
        this.context(3, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(this.screen).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        this.allowWriteSettings(true);
        // Writing is allowed before the result returns; the test expects the next step even with
        // result code 0, so the screen checks the permission again rather than relying on the
        // code.
        shadowOf(this.screen).receiveResult(settings, 0, null);
        assertEquals(3, shadowOf(this.screen).getLastRequestedPermission().requestCode);
        shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PERMISSION_GRANTED; the grant for request code 3 makes the screen start
        // SetRingtoneService with type 4 and the "audio" folder.
        this.screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        Intent ringtone = shadowOf(this.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(4, ringtone.getIntExtra("com.melrarix.muzikamo.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("audio", ringtone.getStringExtra("com.melrarix.muzikamo.SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void cacheItemsReachTheCacheService() throws Exception {
        this.deliverPlaylist("PLAYLIST_LOADED");
        // Row 1 is REMOTE; the download item starts FileDownloader with autoplay and marks the URI
        // QUEUED, and with no settle() the intent remains for inspection.
        this.context(11, 1);
        Intent download = shadowOf(this.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(REMOTE, download.getStringExtra("com.melrarix.muzikamo.extra.FROM_URI"));
        assertTrue(download.getBooleanExtra("com.melrarix.muzikamo.extra.AUTOPLAY", false));
        assertNotNull(download.getParcelableExtra("com.melrarix.muzikamo.extra.AUTOPLAY_INTENT"));
        assertEquals(CacheItem.Status.QUEUED, this.cache.cacheMap.getState(REMOTE));
        this.context(13, 1);
        Intent cancel = shadowOf(this.app).getNextStartedService();
        assertEquals("com.melrarix.muzikamo.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(REMOTE, cancel.getStringExtra("com.melrarix.muzikamo.extra.FROM_URI"));

        // Progress is set by hand so the reset item has something to clear back to 0.
        this.cache.setProgress(REMOTE, 5000);
        this.context(18, 1);
        assertEquals(0, this.cache.getItem(REMOTE).progress);

        // A real file at the cache path lets the delete item be checked on disk; deletion is
        // asynchronous, hence await.
        File file = new File(this.cache.cacheMap.getPath(REMOTE));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        this.cache.setSaved(REMOTE, true);
        this.context(19, 1);
        this.await(() -> !file.exists() && !this.cache.hasFile(REMOTE));
    }

    @Test
    public void downloadAndPlayOfACachedTrackPlaysItsFileAndLeavesTheForeground() throws Exception {
        this.deliverPlaylist("PLAYLIST_LOADED");
        // Giving REMOTE a file name and creating the file makes it look already cached, so the
        // download item plays the local file rather than streaming.
        this.cache.cacheMap.setFileName(REMOTE, this.cache.cacheMap.createFileName(REMOTE));
        File file = new File(this.cache.cacheMap.getPath(REMOTE));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        this.cache.setSaved(REMOTE, true);
        this.context(11, 1);
        this.settle();
        assertTrue(this.player.isPlaying() && !this.player.isStreaming());
        // Playing from the cache also takes the cache service out of the foreground.
        assertTrue(shadowOf(this.cache).isForegroundStopped());

        File saved = this.app.getFileStreamPath("audio_cache.dat");
        // The cache file is deleted first so its reappearance shows that a new download request
        // causes the map to be written again.
        saved.delete();
        this.cache.downloadFile("http://127.0.0.1:9/next.mp3");
        this.await(saved::exists);
    }

    @Test
    public void aNewPlaylistIsCheckedAgainstTheCachedFiles() throws InterruptedException {
        // REMOTE is recorded as saved under a file name that does not exist on disk; the playlist
        // that contains it makes the cache drop the entry.
        this.cache.cacheMap.setFileName(REMOTE, "gone.mp3");
        this.cache.setSaved(REMOTE, true);
        this.deliverPlaylist("PLAYLIST_LOADED");
        this.await(() -> !this.cache.hasFile(REMOTE));
    }

    @Test
    public void recreatedScreenKeepsListPositionAndTrackInfo() throws InterruptedException {
        this.context(6, 1);
        this.await(() -> this.screen.showingTrackInfo);
        // The details dialog opened for row 1 survives recreation and still shows that track's
        // title.
        this.controller.recreate();
        this.screen = this.controller.get();
        this.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Evening Tide", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.track_info_header)).getText().toString());

        // Thirty rows are enough to scroll so that row 20 becomes the first visible.
        String[] files = new String[30];
        for (int i = 0; i < files.length; i++) {
            files[i] = "track1.mp3";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this.app);
        expander.id = "Audio605513/playlist_1044488_878860_605513";
        expander.setTracks(files, files, files, files);
        Audio605513_PlaylistManager.setCurrentPlaylist(expander.build());
        LocalBroadcastManager.getInstance(this.app).sendBroadcast(
                new Intent("com.melrarix.muzikamo.Audio605513.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        this.settle();
        this.screen.layoutManager.scrollToPositionWithOffset(20, 0);
        this.settle();
        this.controller.recreate();
        this.screen = this.controller.get();
        // The recreated activity receives the list again through the broadcast and must return to
        // row 20 once it arrives.
        LocalBroadcastManager.getInstance(this.app).sendBroadcast(
                new Intent("com.melrarix.muzikamo.Audio605513.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        this.settle();
        assertEquals(20, this.screen.layoutManager.findFirstVisibleItemPosition());
    }
}
