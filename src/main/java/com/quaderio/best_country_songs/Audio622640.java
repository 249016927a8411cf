/*
 * Shows a fixed set of audio tracks as a scrolling list with a player bar. Playback goes through a
 * bound AudioService and download state through a bound AudioCacheService. onStart binds both
 * services and registers three local broadcast receivers; onStop saves an expandable playlist,
 * cancels the cache sync task, unbinds the services and unregisters the receivers, so every use of
 * a service reference first checks it for null. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio622640_PlaylistManager, whose broadcasts swap the new list
 * in and pass it to the player service when both hold the same playlist. Shuffle and repeat modes
 * live in shared preferences and are pushed into both the activity's and the service's playlist.
 */
package com.quaderio.best_country_songs;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The activity is its own click listener for the player-bar buttons and its own item-click and
 * context-menu listener for TrackListAdapter, so row taps and long presses come back here as list
 * positions.
 */
public class Audio622640 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ItemContextMenuListener {

    private static boolean enabled = true;

    private int toolbarColor;
    /**
     * Static, so it is shared by every instance; isParentReachable asks it whether up navigation
     * toward the "material" parent can be done.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * -1 means the theme color has not been read yet. onCreate fills it from ColorUtil only while
     * it is still -1, and it is later passed to ColorUtil.getAppTitle to build the fallback share
     * text.
     */
    int themeColor = -1;

    /**
     * Set from bindService's return value in onStart and by the cacheConnection callbacks. It
     * stops onStart from binding twice and tells onStop whether to unbind.
     */
    private boolean cacheBound;
    /**
     * Non-null only between cacheConnection connecting and onStop. Most actions that use it fall
     * back to sending an intent to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Started once per cache connection and cancelled in onStop, so a sync never outlives the
     * binding it reads from.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheListener pendingTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * When true, the next point at which both the playlist and the player service exist starts
     * track 0. onCreate resets it, and the code that acts on it clears it.
     */
    private boolean playlistRefreshPending;

    /**
     * Set true by onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that showRefreshAction ran before the options menu existed, so onCreateOptionsMenu
     * expands the refresh item once it has it. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for an expandable playlist. When it is false, onCreateOptionsMenu removes the
     * refresh item.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True when Playlist.matchesResources accepts the track types and files arrays. It decides
     * whether onCreate asks the playlist manager or builds the list directly, and whether onStop
     * and download-and-play save the playlist.
     */
    private boolean playlistIsExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. After the service connects it may be the very object the service
     * plays, and isSamePlaylist checks against the service's list decide whether the player bar
     * reflects this screen.
     */
    private Playlist playlist;

    /**
     * Both fields are -1 when no ringtone request is pending. They are set together before a
     * permission detour and reset together on every exit path, so onActivityResult resumes only
     * when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and reused, with its text replaced on each call.
     */
    private Toast toast = null;

    /**
     * Tints for the player-bar icons and text. applyThemeColors overwrites both; the mode
     * indicators use primary for an active mode and secondary for an inactive one.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * getEventName lowercases this value and appends "_event", giving "audio_event".
     */
    private static final String EVENT_TYPE = "Audio";
    /**
     * serviceStarting is set when a bind is requested, and serviceBound when the connection
     * arrives. onStart skips binding while either is set, and onStop unbinds if either is set, so
     * a bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;

    /**
     * Switches for the context-menu entries and the toolbar share action. All start true, and the
     * selection handlers check them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle, saved across recreation. It is compared with the
     * no_track string to tell whether a real title is showing.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkVisible = false;
    /**
     * Built on the thread that creates the activity, so the runnables posted to it, such as the
     * one in showTrackInfo, run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Each tick toggles the elapsed-time text between visible and invisible. It is started while
     * the service is paused on this playlist, and stopped by stopBlinking, which also leaves the
     * text visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1 for none. It is read only
     * on first creation. Whichever comes first, the service connecting or the playlist view
     * refreshing, consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connection the service reference comes out of the ServiceBinder. The steps below run
        // only when both it and the playlist are present, and each one checks for null before use.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get a reference to the service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Now that the service is known, the seek bar, times, title and buttons can reflect
            // what it is doing.
            updatePlaybackUi();

            // If the service is paused on this screen's playlist, the elapsed time starts blinking
            // again, as AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with this one so the player has
                // something to play. If the service already holds the same playlist, this screen
                // adopts the service's object, and the adapter is switched to it so the rows show
                // the service's current track. In both cases startPosition 0 and setResume(false)
                // make the next play begin at the start.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Change activity's playlist to match current one
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResume(false);

                    // Need to update adapter's playlist because new playlist object may have been recreated
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit auto-play index wins over a pending refresh. Both branches clear
                // playlistRefreshPending, so refreshPlaylistView does not start track 0 a second
                // time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                }

                else if (playlistRefreshPending) {
                    playTrackAt(0);
                    playlistRefreshPending = false;
                }
            }

            // The indicators are redrawn with the current modes once the service is attached.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Bound in onStart with BIND_AUTO_CREATE. A disconnect clears cacheBound, so the next onStart
     * binds again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get a reference to the service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Initialize the cache service
            audioCacheService.selectFile("audio_cache.dat");
            // The cache service is given its shared file and the screen's own file name before
            // CacheSyncTask runs, so the sync works on the state these two calls leave.
            audioCacheService.mergeAndDelete("Audio622640_cache.dat");

            // The task reaches the activity through its field rather than a constructor argument,
            // so the field must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio622640.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Builds the share line: the title, then a parenthesised list of whichever of artist, album
     * and year are non-empty, then the uri for remote items. For title "Song", artist "A", no
     * album and year "1999", the inner text is "Song (A, 1999)". With an empty title the uri is
     * used alone, and a null item gives an empty description. The result is always passed through
     * the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The parentheses are added only when at least one of artist, album and year is
                // present, so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // For remote items the uri follows the title after a single space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Negative positions from the adapter are ignored. Any other position is played through the
     * same path as the context menu's play entry.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Remembers the action and row, then asks the user to open the system write-settings screen
     * for this package; the outcome returns to onActivityResult under request code 50. Pressing
     * cancel, pressing any other button or dismissing the dialog clears the pending pair, so a
     * later result does nothing.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.quaderio.best_country_songs"));
                        startActivityForResult(intent, 50);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Builds the long-press menu for one row. Nothing is added when there is no playlist or the
     * position is out of range, and the sound and share entries are still added when the row's
     * item is null.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        String title;
        if (item != null) {
            title = item.title;
            menu.setHeaderTitle(title);
            // The item id is the list position, which onContextItemSelected reads back. The group
            // id selects the action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
            // 11 download and play, 12 download, 13 cancel the download, 14 play, 15 resume,
            // 16 pause, 17 stop, 18 play from the start, 19 delete the download.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            // current means the service holds this playlist, this row is its current index, and
            // playback is not stopped. If it is playing, pause (16) is offered; if it is current
            // but not playing, resume (15); otherwise play (14). Stop is added only for the
            // current row.
            boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped();
            if (current && audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            } else {
                menu.add(current ? 15 : 14, position, 0, R.string.audio_context_menu_play);
            }
            if (current) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Play-from-start appears for the current row, or for any row whose cache record holds
            // a saved progress greater than zero.
            if (current || ((audioCacheService != null) && (audioCacheService.getCacheItem(item.uri).progress > 0))) {
                menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
            }
            // Download entries appear only for downloadable, non-live items. A stored file offers
            // delete, a queued or running download offers cancel, and anything else offers both
            // download choices.
            if ((audioCacheService != null) && item.isDownloadable() && !item.trackType.isLive()) {
                CacheItem.CacheState cacheState = audioCacheService.getCacheItem(item.uri).state;
                if (audioCacheService.hasFile(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony; notification, alarm and share depend only on
        // their switches.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622640_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event", built from EVENT_TYPE.
     */
    private static String getEventName() {
        String name = EVENT_TYPE.toLowerCase() + "_event";
        return name;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activity names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] array = getResources().getStringArray(R.array.activity_000_classes);
        return array;
    }

    /**
     * Maps the ringtone type to its label. Only the three RingtoneManager types are accepted;
     * any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentHelper with the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {
        return (parentHelper.canNavigate(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only request code 50, sent by requestWriteSettingsPermission, is handled. If write-settings
     * access is now granted, the pending action resumes through setRingtoneWithPermission, which
     * may still ask for storage access; otherwise the pending pair is dropped. The superclass sees
     * every result, including code 50.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Continue with ringtone setting operation
                    if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                        setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }

                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player-bar buttons by view id. Play, pause and stop are sent to the player
     * service as intents built from the actions it reports, so they do nothing until the service
     * is connected.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands this screen's playlist to the service, so pressing play
                    // moves playback to this list. It starts at the playlist's current index, or 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent activityIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    activityIntent.putExtra("com.quaderio.best_country_songs.extra.TRACK_INDEX", trackIndex);
                    activityIntent.putExtra("com.quaderio.best_country_songs.extra.PLAYER_TYPE", 0);
                    startService(activityIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent activityIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(activityIntent);
                }
            }

            else if(id == R.id.stop) {
                if (audioService != null)
                {
                    Intent activityIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(activityIntent);
                }
            }

            else if(id == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist. Otherwise
                // they only move this playlist's current index and redraw the rows, without
                // starting playback.
                if (isPlayingThisPlaylist())
                {
                    Intent activityIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(activityIntent);
                }
                else
                {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if(id == R.id.next) {
                if (isPlayingThisPlaylist())
                {
                    Intent activityIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(activityIntent);
                }
                else
                {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if(id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes, showing a toast for each.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
            }
        }
    }


    /**
     * Reads the row back from the item id and the action from the group id, as set by
     * onCreateItemContextMenu. An id of -1 or an unknown group goes to the superclass; every
     * handled group returns true, even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Each sound type goes straight to the storage-permission step when write-settings
            // access is granted, and asks for write-settings access first otherwise. The group
            // number doubles as the request code that is later mapped to the sound type.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Shares describeTrack's text as plain text through an ACTION_SEND intent. A missing
            // playlist or item only shows an error toast.
            case 4: {
                if (shareMenuEnabled) {

                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ColorUtil.getAppTitle(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Download-and-play builds a PLAY intent for this row carrying the playlist id, the
            // manager's action prefix and the title. It also carries a pending intent that loads
            // the playlist from its JSON file, and the PLAY intent goes to the cache service as
            // the auto-play intent for the download.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                        // Each pending intent gets a fresh request code from IdGenerator.
                        // PendingIntent matching ignores extras, so with flags 0 an equal intent
                        // under the same code would return the existing pending intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.quaderio.best_country_songs.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.quaderio.best_country_songs.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.quaderio.best_country_songs.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.quaderio.best_country_songs.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.quaderio.best_country_songs.extra.PLAYLIST_MANAGER_PREFIX", Audio622640_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.quaderio.best_country_songs.extra.TITLE", title);
                        }
                        // A fixed playlist is not saved elsewhere, and the load intent needs its file.
                        if (!playlistIsExpandable) {
                            savePlaylist();
                        }
                        Intent playlistIntent = Audio622640_PlaylistManager.createLoadIntent(this, "Audio622640_playlist.json");
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
                        playIntent.putExtra("com.quaderio.best_country_songs.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // The bound cache service is called directly; otherwise an explicit
                            // DOWNLOAD intent with AUTOPLAY true carries the same pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.quaderio.best_country_songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.quaderio.best_country_songs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.quaderio.best_country_songs.extra.AUTOPLAY", true);
                                intent.putExtra("com.quaderio.best_country_songs.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // A plain download uses the same two routes with no auto-play intent and AUTOPLAY
            // false.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.quaderio.best_country_songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quaderio.best_country_songs.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.quaderio.best_country_songs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; there is no intent route here.
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Play and resume both go through playTrackAt, which sends a play action for the row
            // with startPosition 0.
            case 14:
            case 15: {
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // For the current row the service seeks to 0 and the cached progress is zeroed. For
            // any other row only the cached progress is zeroed, which needs the cache service. The
            // rows are redrawn only when something was reset.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean current = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    boolean restart = false;
                    if (current) {
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        restart = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        restart = true;

                    }
                    if (restart) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Pause, like stop below, acts only on the service's current row of this playlist, and
            // clears the resume flag first.
            case 16: {
                if ((audioService != null) && (playlist != null)) {
                    boolean current = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (current) {
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        Intent activityIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(activityIntent);
                    }
                }
                break;
            }

            case 17: {
                if ((audioService != null) && (playlist != null)) {
                    boolean current = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (current) {
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        Intent activityIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(activityIntent);
                    }
                }
                break;
            }

            // Deleting a download uses the bound cache service when present, or a DELETE intent
            // otherwise.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.quaderio.best_country_songs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quaderio.best_country_songs.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // The item must be stored before showDialog, because onPrepareDialog for
            // DIALOG_TRACK_INFO_WAIT reads pendingTrackInfoItem to start the lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                }
                break;
            }


            default:
                return super.onContextItemSelected(item);

        }

        return true;
    }

    /**
     * The track-info dialog's text. showTrackInfo or TrackInfoCallback fills it just before
     * DIALOG_TRACK_INFO is shown, and onSaveInstanceState keeps it so the dialog can be rebuilt
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Managed-dialog ids: 2 is the info dialog, 3 the wait spinner shown while the info is
     * fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAIT = 3;
    private View trackInfoView;
    /**
     * The row whose info is being fetched. It is non-null while the wait dialog's task runs, and
     * it is saved so a recreated activity starts the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The last live-stream uri whose lookup ended in one of the two errors recorded by
     * RemoteTrackInfoCallback. volatile makes a write from any thread visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup. The wait dialog's cancel and onDestroy cancel it; the callbacks clear
     * it.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Fills the dialog fields for a live stream and shows the info dialog, posting the work to
     * handler so the dialog calls run on the main thread. With stream info other than
     * StreamInfo.empty(), the title gains the current song after a blank line and a status block
     * is built. Otherwise only the item's title is used. Artist, album and year are always
     * cleared.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Set to null now, because if it fails dialog will set it
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_WAIT);

                    String shoutcast;

                    if ((info != null) && (info != StreamInfo.empty())) {
                        String lineSeparator = System.getProperty ("line.separator");
                        String itemTitle = info.getCurrentSong();
                        // For title "Radio" and current song "Hit", the dialog title becomes
                        // "Radio", a blank line, then "Hit"; an empty song leaves just "Radio".
                        if (itemTitle.length() > 0) {
                            itemTitle = item.title + lineSeparator + lineSeparator + itemTitle;
                        }
                        else {
                            itemTitle = item.title;
                        }
                        trackInfoTitle = itemTitle;
                        // A non-zero info.status picks the online label. The block then lists
                        // current and unique listeners, peak and maximum listeners, and the
                        // bitrate, one per line.
                        shoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * True for a non-null uri unless it equals lastBadHtml. A null lastBadHtml accepts any
     * non-null value, and null input is never new.
     */
    private boolean isNewHtml(String html) {
        boolean result = ((html != null) && ((lastBadHtml == null) || !html.equals(lastBadHtml)));
        return result;
    }

    /**
     * Builds the controls and list, restores the saved dialog and menu flags, then either builds
     * the playlist or waits for the playlist manager. The service bindings happen later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622640_activity_title);
        // The player controls are inflated into the stub, which is hidden if inflation gives no
        // view.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View controlsView = controls.inflate();
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
        // visibility; the other buttons only need their listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; later code calls recyclerView.getAdapter without
        // a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasShowingTrackInfo = false;

        if (themeColor == -1) {
            themeColor = ColorUtil.getThemeColor(this);
        }

        if (savedInstanceState != null) {
            // A fetch that was still pending also counts as showing track info when choosing the
            // playlist load delay below.
            showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the last player-bar title before any service is connected.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();
        // The auto-play index is read only on first creation, so recreating the activity does not
        // start the track again.
        if ((activityIntent != null) && (savedInstanceState == null)) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
        }

        playlistRefreshPending = false;

        // When the manager is idle, an expandable list is requested from it and a fixed list is
        // built from the resource arrays at once. When a load or expansion is already running, its
        // broadcast will deliver the playlist, so only the flags are restored and the refresh
        // progress is shown while expanding.
        if (!Audio622640_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.matchesResources(this, R.array.Audio622640_track_types, R.array.Audio622640_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;

                // Load the playlist with no delay if track info or dialog wait was showing
                boolean noTrackInfoShowing = !showingTrackInfo && !wasShowingTrackInfo;
                // 86400000 ms is 24 hours; 0 is passed instead when track info was showing or
                // pending.
                loadPlaylistIfStale(noTrackInfoShowing ? 86400000L : 0L);

            } else {
                // Name, type, modes and id are set the same way as in expandPlaylist, and the
                // modes come from preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio622640/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio622640_track_files, R.array.Audio622640_track_titles, R.array.Audio622640_track_descriptions, R.array.Audio622640_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start needs the flags; after recreation they came from the saved state
            // above.
            if (savedInstanceState == null) {
                // Just started, so need to restore flags
                playlistIsExpandable = needRefreshAction = Playlist.matchesResources(this, R.array.Audio622640_track_types, R.array.Audio622640_track_files);
            }
            if (Audio622640_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The info dialog inflates a new view each time it is created and keeps it in trackInfoView
     * for onPrepareDialog and onSaveInstanceState. OK and cancel clear showingTrackInfo, so a
     * closed dialog is not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }

            // An indeterminate spinner. Cancelling it cancels the running lookup, forgets the item
            // and removes the dialog, so the next showDialog builds it again.
            case DIALOG_TRACK_INFO_WAIT: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share action is always shown in the toolbar when enabled. The refresh item is kept only
     * for an expandable playlist, and a progress request that arrived before the menu existed is
     * applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The banner is loaded again into the same layout when the base class signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels any lookup and drops the pending item and the player service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar items. The shuffle entries leave result false, so the superclass also sees
     * them, and the repeat entries act only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Prefers the service's now-playing text when it is prepared, skipping the no_track
            // placeholder, and appends the uri of a remote current item. Without a prepared
            // service it describes this playlist's current item. If the text is still empty, it
            // falls back to listening to the app title.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.isPrepared()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0) {
                        if (!serviceTitle.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, serviceTitle);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = describeTrack(audioItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorUtil.getAppTitle(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                result = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent activityIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(activityIntent);
                }
                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Saves the scroll position and current track every time the screen loses focus, and clears
     * retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For DIALOG_TRACK_INFO it copies the stored fields into the view,
     * hiding each heading, rule and text whose value is null or empty. For the wait dialog it
     * starts the matching background lookup.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled when the dialog is not marked as showing or its view does not
                // exist yet.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text;
                        // A null or empty title shows the track_has_no_title string instead.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it happens after the view is laid out,
                            // bringing back the offset saved in onSaveInstanceState.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Live items use RemoteInfoTask unless the uri already failed. Asset items read tags
            // through AssetInfoTask from an asset file descriptor, and other items use
            // StreamInfoTask on the uri. Each task is kept in trackInfoTask so it can be
            // cancelled.
            case DIALOG_TRACK_INFO_WAIT: {
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    boolean live = audioItem.trackType.isLive();
                    if (live) {
                        // A uri already recorded in lastBadHtml skips the network and shows the
                        // dialog with empty stream info.
                        if (isNewHtml(audioItem.uri)) {
                            String uri = audioItem.uri;
                            pendingTrackInfoItem = audioItem;
                            RemoteTrackInfoCallback callback = new RemoteTrackInfoCallback(this, audioItem);
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(uri);
                        }
                        else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String uri = audioItem.uri;
                                // The asset path is prefixed with the playlist's audio folder when
                                // one is set; folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                // This branch reads playlist without a null check.
                                String folder = playlist.audioFolder;
                                if ((folder != null) && !"".equals(folder)) {
                                    uri = folder + '/' + uri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFailure(this, audioItem));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new ClearTrackInfoRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request. On a grant for codes 1 to 3, the pending row is
     * set as that sound type; the pending pair is cleared afterwards in all cases, including
     * denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1-3 map to the ringtone, notification and alarm types
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return from the stopped state an expandable list is refreshed. The ad manager resumes,
     * then the list is expanded again if the manager reports EXPANDED, or reloaded if the saved
     * copy is over 24 hours old when it reports SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio622640_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Marks that the instance is being carried over a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read back in onCreate, including "LastBad7Html". The scroll offset
     * is read from the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, then binds the player service with a START action and the cache
     * service, each only if not already bound. It registers each local receiver once and refreshes
     * the player bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.quaderio.best_country_songs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.quaderio.best_country_songs.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected
            // finishes the setup.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent intent = new Intent("com.quaderio.best_country_songs.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound takes bindService's result, so a failed bind leaves it false and the next
            // onStart tries again.
            cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receives the player's state, now-playing text, position, track-change and error
        // broadcasts while the screen is visible.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.quaderio.best_country_songs.broadcast.STATE_CHANGED");
            filter.addAction("com.quaderio.best_country_songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quaderio.best_country_songs.broadcast.POSITION_CHANGED");
            filter.addAction("com.quaderio.best_country_songs.broadcast.TRACK_CHANGED");
            filter.addAction("com.quaderio.best_country_songs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.quaderio.best_country_songs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quaderio.best_country_songs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receives the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts
        // for this screen's playlist.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaderio.best_country_songs.Audio622640.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quaderio.best_country_songs.Audio622640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quaderio.best_country_songs.Audio622640.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quaderio.best_country_songs.Audio622640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quaderio.best_country_songs.Audio622640.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services and unregisters all three receivers, so no
     * broadcast reaches a stopped screen.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio622640_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title view and seek bar are dropped so they are looked up again; progressUpdater
        // stops rescheduling once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 means no toolbar color, so the controls keep their background. The
     * foreground color is passed on, where -1 again means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Marks the row current. If the adapter has an item there and the service is connected, the
     * service gets this playlist and a play intent for the index from position 0. trackTitleView
     * is cleared so updatePlaybackUi rewrites the title.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.quaderio.best_country_songs.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // If the binding has not completed, the play intent is also used to bind, and
            // onServiceConnected refreshes the player bar instead.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Creates the adapter on first use and otherwise gives it the new playlist, then restores the
     * scroll position. An auto-play index or a pending refresh starts playback only when the
     * service is stopped, or paused on another playlist. For example, a service playing another
     * list is left alone, and autoPlayTrack is still reset to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622640));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh there is nothing more to do.
                if (!playlistRefreshPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            playlistRefreshPending = false;
        }
    }

    /**
     * Scrolls back to the first row saved by saveListPosition, or row 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, along with the
     * playlist's player state and current index, in the activity's own preferences. commit writes
     * the values synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is passed to the manager through its static current-playlist slot as an empty
     * list with this screen's name, modes and id. The intent carries the resource array ids and
     * the JSON file name. The refresh progress stays on until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.quaderio.best_country_songs.Audio622640.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622640_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio622640/playlist_0";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio622640_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622640_track_files);
        intent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622640_track_titles);
        intent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622640_track_descriptions);
        intent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622640_track_types);
        intent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILENAME", "Audio622640_playlist.json");
        intent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The intent only names the file; the list itself goes through the manager's static
     * current-playlist slot, which must be set before the service runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.quaderio.best_country_songs.Audio622640.PlaylistManager.action.SAVE", null, this, Audio622640_PlaylistManager.class);
        intent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILENAME", "Audio622640_playlist.json");
        Audio622640_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Menu not created yet; start the progress once it is
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the action view if there is one and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * False without the cache service or for a null or empty path. Otherwise it checks whether the
     * file at the cache service's path for it exists.
     */
    private boolean cachedFileExists(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Hands a newly loaded list to the player service. When the service's list does not match this
     * screen's list but is the same playlist as the new one, the service's current track is found
     * in the new list and made current. The new list then takes the service's player state and
     * replaces the service's playlist.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.logState();
            // Carry the service's current track over into the newly loaded playlist
            if (!serviceList.matches(playlist)) {
                // A service playing some other playlist is left untouched.
                if (!serviceList.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int index = serviceList.getCurrentIndex();
                // The service's own index is kept if that row still holds the playing item;
                // otherwise the item is looked up in the new list, first as an item and then by
                // uri. For example, if row 3 of the service's list holds the playing item, row 3
                // becomes current in the new list.
                if ((index == -1) || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        index = newPlaylist.indexOf(serviceItem);
                        if (index == -1) {
                            index = newPlaylist.indexOf(serviceItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. Everything is enabled only
     * when the service holds this playlist; otherwise the bar is reset to zeros and no_track,
     * blinking stops and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar); // May not be initialized yet
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    boolean hasTitle;
                    // A title is fetched from the service when there is no title view yet, no
                    // status text, or only the no_track placeholder.
                    if (trackTitleView == null) {
                        hasTitle = false;
                    } else if (statusText == null) {
                        hasTitle = false;
                    } else if (statusText.equals(getString(R.string.no_track))) {
                        hasTitle = false;
                    } else {
                        hasTitle = true;
                    }
                    if (!hasTitle) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    String time;
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 shows 0:00 with the seek bar at 0, and a duration of -1
                    // shows 0:00 as well.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    time = (duration != -1) ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(time);
                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater is scheduled for one second later and
                        // keeps rescheduling itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seeks only for user drags and only while the service holds this playlist; the
                // elapsed text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormat.format(progress);
                            setCurrentTimeText(time);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whatever its play state.
     */
    private boolean isPlayingThisPlaylist() {
        boolean equal = ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
        return equal;
    }

    /**
     * statusText is updated even when the view is missing, so a later view lookup or a saved state
     * still has the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing this screen's
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Nothing happens if the time view has not been found yet, since there is nothing to make
     * visible again.
     */
    private void stopBlinking() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ticks every second while playing. It stops when the service is gone, the seek bar is cleared
     * or playback stops, and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * -1 takes the primary color from the toolbar theme, keeping the current color when no theme
     * is found; any other value is used as it is. The secondary color is derived from the theme
     * and the primary color, and both are then applied to the player-bar views.
     */
    private void applyThemeColors(int colorAccent) {
        if (colorAccent == -1) {
            int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeAttrs.getDefaultColor(ThemeAttrs.resolveTheme(this, themeId));
            }
        } else {
            primaryColor = colorAccent;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.resolveTheme(this, themeId), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }

    }

    /**
     * Below Android 6.0 (M) there is no separate write-settings grant, so this reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // After M, changes to settings require permission granted
            boolean granted = Settings.System.canWrite(this);
            return granted;
        } else {
            return true;
        }
    }

    /**
     * True only when external storage reports the mounted state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of NONE means no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Checks, in order, that storage is mounted, a playlist exists, the row is valid, the track is
     * not live, and a ringtone has telephony, showing a toast at the first failure. It then sends
     * the item, audio folder and type to SetRingtoneService.
     */
    private void setRingtone(int itemIndex, int type) {
        if (!isExternalStorageMounted()) {
            String typeLabel = getTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected item and make sure it is valid
        AudioItem audioItem = null;
        if (playlist.isValidIndex(itemIndex)) {
            audioItem = playlist.getItem(itemIndex);
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.trackType.isLive()) {
            // Can't play a live stream as a notification, ringtone, or alarm
            String typeLabel = getTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent activityIntent = new Intent(this, SetRingtoneService.class);
        activityIntent.putExtra("com.quaderio.best_country_songs.SetRingtoneService.AUDIO_ITEM", audioItem);
        activityIntent.putExtra("com.quaderio.best_country_songs.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        activityIntent.putExtra("com.quaderio.best_country_songs.SetRingtoneService.RINGTONE_TYPE", type);
        startService(activityIntent);
    }

    /**
     * Records the request, then makes sure storage write access is granted. Without it, a
     * rationale dialog is shown when the platform asks for one, or the permission is requested
     * directly; either way the request code returns through onRequestPermissionsResult. With
     * access, the sound is set at once and the pending pair cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Must display an explanation prior to requesting permission

                String message = getString(R.string.file_save_permission_request);
                // The OK branch reads pendingRequestCode, which still holds this call's request
                // code unless something reset it in between.
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                                ActivityCompat.requestPermissions(Audio622640.this, permissions, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // Not yet requested or user checked "don't ask" box
                String[] permissions = {permission};
                ActivityCompat.requestPermissions(Audio622640.this, permissions, requestCode);
            }
            return;
        }

        // Request codes 1-3 map to the ringtone, notification and alarm types
        switch (requestCode) {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.quaderio.best_country_songs.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing maxAge as MAX_AGE_MILLISECS;
     * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(long maxAge) {
        // If the playlist needs to be reloaded, do so
        Intent intent = new Intent("com.quaderio.best_country_songs.Audio622640.PlaylistManager.action.LOAD", null, this, Audio622640_PlaylistManager.class);
        intent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILENAME", "Audio622640_playlist.json");
        intent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The stored preference wins. Because loadRepeatPref defaults to OFF, the playlist and service
     * fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing entry gives OFF; a stored name that is not a RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }
        return mode;
    }

    /**
     * A missing entry gives SEQUENTIAL; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        return mode;
    }

    /**
     * Applies the mode to the service, this playlist, the indicator and the preferences, then
     * shows the toast if one is given. commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on this playlist and reshuffles it on every switch to SHUFFLE, then does the
     * same for the service's playlist. The mode is saved to preferences and the toast shown if one
     * is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If changed and they weren't already the same, shuffle again
                boolean shuffle;
                if (playlist != null) {
                    shuffle = !servicePlaylist.equivalentTo(playlist);
                } else {
                    shuffle = true;
                }
                // The service's list is shuffled too unless equivalentTo reports it matches this
                // screen's list, which has just been shuffled.
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the primary color, and ONE_TRACK uses the repeat-one icon. OFF
     * and any other value use the plain icon in the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case OFF: // no break
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE is tinted with the primary color; every other mode resets the shuffle icon and tints
     * it with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;

                case SEQUENTIAL: // no break
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Posted when the wait dialog has no item. It clears the lookup state and removes the wait
     * dialog. The weak reference keeps a queued runnable from holding a finished activity.
     */
    private static class ClearTrackInfoRunnable implements Runnable {
        WeakReference<Audio622640> weakActivity;
        public ClearTrackInfoRunnable(Audio622640 activity) { weakActivity = new WeakReference<Audio622640>(activity); }
        @Override
        public void run() {
            Audio622640 activity = weakActivity.get();
            if (activity != null) {
                activity.trackInfoTask = null;
                activity.pendingTrackInfoItem = null;
                activity.removeDialog(DIALOG_TRACK_INFO_WAIT);
            }
        }
    }

    /**
     * Receives the live-stream lookup result. The weak references let the activity and item be
     * collected while the task is still running.
     */
    private static final class RemoteTrackInfoCallback implements RemoteInfoTask.Listener {

        WeakReference<Audio622640> weakActivity;
        WeakReference<AudioItem> weakAudioItem;

        public RemoteTrackInfoCallback(Audio622640 activity, AudioItem audioItem) {
            weakActivity = new WeakReference<Audio622640>(activity);
            weakAudioItem = new WeakReference<AudioItem>(audioItem);
        }

        @Override
        public void onError(String uri, int code) {
            // Only these two codes keep the failed uri in lastBadHtml, so it is not asked again.
            // Other error codes leave it unchanged.
            Audio622640 activity = weakActivity.get();
            if ((activity != null) && ((code == RemoteInfoTask.ERROR_HTTP_STATUS) || (code == RemoteInfoTask.ERROR_NOT_7_HTML))) {
                activity.lastBadHtml = uri;
            }
        }

        @Override
        public void onTaskComplete(StreamInfo info) {
            Audio622640 activity = weakActivity.get();
            if (activity != null) {
                activity.pendingTrackInfoItem = null;
                AudioItem audioItem = weakAudioItem.get();
                if (audioItem != null) {
                    // A null result is replaced with StreamInfo.empty(), so showTrackInfo shows
                    // only the item's title.
                    StreamInfo shoutcastInfo = ((info != null) ? info : StreamInfo.empty());
                    activity.showTrackInfo(audioItem, shoutcastInfo);
                }
            }
        }
    }

    /**
     * Receives the tag lookup for assets and other non-live items and shows the info dialog with
     * the tags it found.
     */
    private static final class TrackInfoCallback implements FileInfoCallback {

        WeakReference<Audio622640> weakActivity;
        WeakReference<AudioItem> weakAudioItem;

        public TrackInfoCallback(Audio622640 activity, AudioItem audioItem) {
            weakActivity = new WeakReference<Audio622640>(activity);
            weakAudioItem = new WeakReference<AudioItem>(audioItem);
        }

        @Override
        public void onCancelled() {
            // A cancelled lookup closes the wait dialog and shows a failure toast; it does not
            // clear trackInfoTask or pendingTrackInfoItem.
            Audio622640 activity = weakActivity.get();
            if (activity != null) {
                activity.removeDialog(DIALOG_TRACK_INFO_WAIT);
                Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onPostExecute(CacheableInfo info) {
            final Audio622640 activity = weakActivity.get();
            if (activity != null) {
                activity.trackInfoTask = null;
                activity.pendingTrackInfoItem = null;
                AudioItem audioItem = weakAudioItem.get();
                if (audioItem != null) {
                    // The fields are filled before dialog 2 is shown. A null info leaves artist,
                    // album and year as empty strings, and the shoutcast field is always cleared.
                    activity.removeDialog(DIALOG_TRACK_INFO_WAIT);
                    // The result must be a TrackInfo, or the cast throws ClassCastException.
                    TrackInfo tags = (info != null) ? (TrackInfo) info : new TrackInfo();
                    activity.trackInfoTitle = audioItem.title;
                    activity.trackInfoArtist = tags.artist;
                    activity.trackInfoAlbum = tags.album;
                    activity.trackInfoYear = tags.year;
                    activity.trackInfoShoutcast = "";
                    activity.trackInfoDescription = audioItem.description;
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(DIALOG_TRACK_INFO);
                }
            }
        }
    }

    /**
     * Posted when an asset cannot be opened. It shows the info dialog with empty stream info, so
     * only the title and description appear.
     */
    private static class TrackInfoFailure implements Runnable {
        WeakReference<Audio622640> weakActivity;
        WeakReference<AudioItem> weakAudioItem;

        public TrackInfoFailure(Audio622640 activity, AudioItem audioItem) {
            weakActivity = new WeakReference<Audio622640>(activity);
            weakAudioItem = new WeakReference<AudioItem>(audioItem);
        }

        @Override
        public void run() {
            Audio622640 activity = weakActivity.get();
            if (activity != null) {
                AudioItem audioItem = weakAudioItem.get();
                if (audioItem != null) {
                    activity.showTrackInfo(audioItem, StreamInfo.empty());
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.quaderio.best_country_songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.quaderio.best_country_songs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded list replaces this screen's playlist,
     * is merged with the service and is shown. A not-loaded result triggers an expansion from the
     * resources, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaderio.best_country_songs.Audio622640.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sync is computed before the playlist is replaced, so it compares the service
                // with the old list. It is true when the service has no playlist or holds the old
                // one, and false without a service.
                boolean sync = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio622640_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The modes from preferences override whatever the loaded list carried.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back through the manager after it has been merged.
                    savePlaylist();
                    if (sync) {
                        // The current playlist is the same one as was loaded so swap it now
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                    }
                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.quaderio.best_country_songs.Audio622640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.quaderio.best_country_songs.Audio622640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, without calling savePlaylist, since
                // expandPlaylist asked for SAVE_AFTER_EXPANDING. The refresh progress is hidden
                // even when no list arrived.
                boolean sync = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio622640_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sync) {
                        // The current playlist is the same one as was loaded so swap it now
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                    }
                }
                hideRefreshAction();

            } else if ("com.quaderio.best_country_songs.Audio622640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.quaderio.best_country_songs.Audio622640.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string names a PlaylistStatus constant, and an unknown name makes
                // valueOf throw. Only ERROR_EXPANDING needs handling, to hide the refresh
                // progress.
                String status = intent.getStringExtra("com.quaderio.best_country_songs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here
        }
    }

    /**
     * Updates the player bar from the player service's broadcasts, and ignores them unless the
     * service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.quaderio.best_country_songs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.quaderio.best_country_songs.extra.STATE");
                // A missing or unknown state string makes valueOf throw.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Stopped resets the seek bar and elapsed time and stops blinking. A real
                    // title is replaced with an empty string, while the no_track placeholder is
                    // kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar); // May not be initialized yet
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused shows the play button and starts the blinking elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // Preparing already shows the pause button and the new title, with the
                    // position reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }
                // The rows are redrawn after every state broadcast so each row's state reflects
                // the change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.quaderio.best_country_songs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0; the update is skipped when the seek
                    // bar has not been found.
                    int pos = intent.getIntExtra("com.quaderio.best_country_songs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String time = TimeFormat.format(pos);
                    setCurrentTimeText(time);
                }
            } else if ("com.quaderio.best_country_songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. While the service is stopped and a real title is
                // already showing, a non-empty text blanks the title instead; with no_track
                // showing, the new text is shown.
                String status = intent.getStringExtra("com.quaderio.best_country_songs.extra.NOW_PLAYING_TEXT");
                boolean emptyStatus = ((status == null) || (status.length() == 0));
                String trackName = (emptyStatus ? getString(R.string.no_track) : status);

                if (!emptyStatus && (audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                    boolean hasTrack;
                    if ((statusText == null)) {
                        hasTrack = false;
                    } else if (statusText.equals(getString(R.string.no_track))) {
                        hasTrack = false;
                    } else {
                        hasTrack = true;
                    }
                    if (hasTrack) {
                        trackName = "";
                    }
                }
                setTrackTitle(trackName);
            } else if ("com.quaderio.best_country_songs.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.quaderio.best_country_songs.broadcast.ERROR".equals(action)) {
                // A player error message replaces the title; a missing message changes nothing.
                String message = intent.getStringExtra("com.quaderio.best_country_songs.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache service's per-track records in line with the files on disk and with the
     * player service's state, on a background thread. It returns true when any record changed, so
     * onPostExecute redraws the rows. It reads the activity's fields directly from the worker
     * thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio622640 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;

            // Nothing is synced without a playlist and a bound cache service.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean storageAvailable = ConnectionUtil.isCacheEnabled();
                boolean autoDownload = ConnectionUtil.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The current item is taken from the service only when it holds this playlist;
                    // otherwise AudioItem.empty() is what each row is compared against.
                    boolean currentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (currentList ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int numTracks = activity.playlist.size();
                    for (int index = 0; index < numTracks; ++index) {
                        // Cancellation from onStop is checked before each track, so the loop stops
                        // within one item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // Local items whose file is missing, or when caching is off, are
                            // marked incomplete. Downloaded remote items are marked complete if
                            // their file exists and reset to NONE if not; both cases count as a
                            // change.
                            if (cacheItem.isLocal) {
                                if (!(storageAvailable && activity.cachedFileExists(cacheItem.filePath))) {
                                    activity.audioCacheService.setItemComplete(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                    activity.audioCacheService.setItemComplete(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloadable, non-live items start downloading when
                            // auto-download is on. PLAYING or STREAMING records for a track the
                            // service is not on are set to STOPPED.
                            if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.trackType.isLive()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!currentList || !isCurrentItem)) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, depending on isStreaming, and PAUSED while paused.
                        if (currentList && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemState(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run; untracked items and
                    // remote items not in the DOWNLOADED state are skipped.
                    int numTracks = activity.playlist.size();
                    for (int index = 0; index < numTracks; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (!activity.audioCacheService.isTracked(uri)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.isLocal) {
                            if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                continue;
                            }
                            activity.audioCacheService.setItemComplete(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                activity.audioCacheService.setItemComplete(uri, true);
                            } else {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        result = true;
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The rows are redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            Boolean dataSetChanged = (Boolean) result;
            if (!isCancelled() && dataSetChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }


}
