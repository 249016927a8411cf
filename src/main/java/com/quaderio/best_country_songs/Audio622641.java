/*
 * Drives a track list with playback controls, keeping three things in step: its own Playlist, the
 * playback service's playlist and the download cache's per-track state. onCreate either builds the
 * playlist from string-array resources or asks Audio622641_PlaylistManager to load or expand a
 * saved JSON file, whose result arrives through PlaylistManagerReceiver. onStart binds
 * AudioService and AudioCacheService and registers the local receivers, and onStop undoes both, so
 * the service fields may be null at any time. Each row's context menu uses groups to select play,
 * download, info, share or ringtone actions; the ringtone actions pass through write-settings and
 * storage permission steps.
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

/**
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener. TrackListAdapter calls back into onItemClick and
 * onCreateItemContextMenu with adapter positions, and these are also used as playlist indexes.
 */
public class Audio622641 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ItemContextMenuListener {
    private static boolean debugMode = true;
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
    /**
     * Holds -1 until onCreate replaces it with ColorUtil.getThemeColor. Both share paths pass it
     * to ColorUtil.getAppTitle when no track text is available.
     */
    int defaultColor;
    private boolean alarmMenuEnabled;
    private AudioCacheListener pendingCacheSession;
    private int toolbarColor;
    /**
     * A new task is created each time the cache service connects, and onStop cancels it. Its loops
     * check isCancelled between tracks.
     */
    private Audio622641.CacheSyncTask cacheSyncTask;
    /**
     * The context-menu group awaiting a permission answer (1 ringtone, 2 notification, 3 alarm),
     * or -1 for none; the same number doubles as the runtime-permission request code. It is paired
     * with pendingItemIndex, and both are reset together when a request is refused, cancelled or
     * completed.
     */
    private int pendingPermissionRequest;
    /**
     * The playlist position the pending ringtone request applies to, or -1.
     */
    private int pendingItemIndex;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast;
    /**
     * Set true when the framework retains non-configuration state for a configuration change, and
     * set back to false in onPause.
     */
    private boolean configChanging;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved with the instance state and compared with the no_track string to decide whether the
     * title may be overwritten.
     */
    private String statusText;
    /**
     * Tint for the play, pause and skip buttons, the times, the title and the indicators in their
     * on state. applyThemeColors derives it from the toolbar theme or the toolbar swatch.
     */
    private int activeColor;
    /**
     * Tint for the shuffle and repeat indicators when they are off, derived in applyThemeColors
     * from activeColor and the toolbar theme.
     */
    private int inactiveColor;
    private boolean notificationMenuEnabled;
    private boolean ringtoneMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Marks that a bindService call for the player has already been made, so onStart and playTrack
     * do not bind twice; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested;
    /**
     * Read by onServiceConnected and refreshTrackList, which start track 0 when it is set and
     * autoPlayTrack is not, then clear it.
     */
    private boolean playFirstOnConnect;
    /**
     * The visibility the blink runnable applies next to the current-time view; it flips on each
     * tick.
     */
    private boolean titleBlinkVisible;
    /**
     * Remembers that refresh progress should show while the refresh menu item does not exist yet.
     * onCreateOptionsMenu replays it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; it is set only for playlists that can be
     * expanded from resources.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True while the track-info dialog (id 2) is up. It drives refilling in onPrepareDialog, the
     * scroll capture on save, and a zero maximum age for the playlist reload in onCreate.
     */
    boolean showingTrackInfo;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState and
     * reapplied after the description is filled, and each new info result resets it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind the progress dialog (id 3). It is non-null
     * between the context-menu choice and the fetch result, and is saved as GettingTrackInfo so a
     * recreated screen knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info lookup failed with an HTTP-status or non-HTML error.
     * Another request for the same uri skips the network and shows empty stream info. It is
     * written by the RemoteInfoTask error listener.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track lists can be expanded into a saved JSON playlist, as decided by
     * Playlist.matchesResources. In that case the playlist comes from Audio622641_PlaylistManager
     * instead of straight from resources, and onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * The display rotation captured at the end of onCreate, -1 until then.
     */
    private int displayRotation;
    /**
     * The track index from the AutoPlayTrack intent extra, -1 when there is none. It is used once
     * the playlist and the service are both present, then reset to -1 so it acts only once.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Repeating timer whose runnable toggles the current-time view. It is started while paused on
     * this playlist; stopTitleBlink stops it and restores visibility.
     */
    private BlinkTimer titleBlinker;
    /**
     * Created in the constructor, so it posts to the main thread that builds the activity. The
     * info-task callbacks post through it before touching dialogs and fields.
     */
    private final Handler handler;
    private Runnable progressUpdater;

    /**
     * Sets the sentinels the rest of the class tests for: -1 means none for the pending permission
     * fields, the rotation and autoPlayTrack. It also creates the two service connections, the
     * blink timer and the progress runnable up front, so later methods find them non-null.
     */
    public Audio622641() {
        this.defaultColor = -1;
        this.pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = 0xDFFFFFFF;
        this.inactiveColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.titleBlinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioServiceConnection = new ServiceConnection() {
            // Runs once the bind succeeds and first redraws the playback state. It then reconciles
            // playlists: if the service already holds a non-empty playlist with the same identity,
            // this screen adopts the service's instance with its index and state and gives it to
            // the adapter. If the service holds nothing, it receives this screen's playlist. A
            // service busy with a different playlist is left alone. Finally any pending auto-play
            // runs and the mode icons are redrawn.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Audio622641.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                Audio622641.this.serviceBound = true;
                Audio622641.this.refreshPlaybackState();
                // A player already paused on this playlist starts the blink here, because the
                // receiver only starts it when a Paused broadcast arrives.
                if(Audio622641.this.audioService != null && Audio622641.this.isPlayingThisPlaylist() && Audio622641.this.audioService.getState() == AudioService.PlayerState.Paused && Audio622641.this.titleBlinker != null) {
                    Audio622641.this.titleBlinker.start();
                }

                // Needs both a playlist and a service. When the playlist has not arrived yet,
                // PlaylistManagerReceiver and refreshTrackList do this handover and the pending
                // auto-play once it does.
                if(Audio622641.this.playlist != null && Audio622641.this.audioService != null) {
                    Playlist servicePlaylist = Audio622641.this.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(Audio622641.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio622641.this.playlist = servicePlaylist;
                            Audio622641.this.audioService.startPosition = 0;
                            Audio622641.this.audioService.setResume(false);
                            TrackListAdapter adapter = (TrackListAdapter)Audio622641.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio622641.this.audioService.setPlaylist(Audio622641.this.playlist);
                        Audio622641.this.audioService.startPosition = 0;
                        Audio622641.this.audioService.setResume(false);
                    }

                    // autoPlayTrack wins over playFirstOnConnect. Both are cleared after one
                    // start, so a later reconnect does not restart playback.
                    if(Audio622641.this.autoPlayTrack >= 0) {
                        Audio622641.this.playTrack(Audio622641.this.autoPlayTrack);
                        Audio622641.this.autoPlayTrack = -1;
                        Audio622641.this.playFirstOnConnect = false;
                    } else if(Audio622641.this.playFirstOnConnect) {
                        Audio622641.this.playTrack(0);
                        Audio622641.this.playFirstOnConnect = false;
                    }
                }

                Audio622641.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag drops; audioService keeps its last reference until onDestroy
                // clears it.
                Audio622641.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            // Selects the shared audio_cache.dat before merging and deleting this screen's own
            // Audio622641_cache.dat, so the merge runs with the shared file already selected. A
            // fresh CacheSyncTask then reconciles the cache entries with the disk and the player.
            // The task's activity field is set before execute, because doInBackground reads
            // everything through it.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Audio622641.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                Audio622641.this.cacheBound = true;
                Audio622641.this.audioCacheService.selectFile("audio_cache.dat");
                Audio622641.this.audioCacheService.mergeAndDelete("Audio622641_cache.dat");
                Audio622641.this.cacheSyncTask = Audio622641.this.new CacheSyncTask();
                Audio622641.this.cacheSyncTask.activity = Audio622641.this;
                Audio622641.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Clearing cacheBound lets the next onStart bind again.
                Audio622641.this.cacheBound = false;
                Audio622641.this.pendingCacheSession = null;
            }
        };
        // Each tick shows the current-time view when titleBlinkVisible is set and hides it
        // otherwise, then flips the flag, so the view alternates while paused. Ticks that come
        // before the view has been found do nothing.
        this.titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(Audio622641.this.currentTimeView != null) {
                    // INVISIBLE keeps the view's space, so the bar does not reflow while blinking.
                    Audio622641.this.currentTimeView.setVisibility(Audio622641.this.titleBlinkVisible?View.VISIBLE:View.INVISIBLE);
                    Audio622641.this.titleBlinkVisible = !Audio622641.this.titleBlinkVisible;
                }

            }
        });
        // Refreshes the seek bar and current time from the service. It posts itself on the seek
        // bar again after 1000 ms only while the service reports playing, so the loop ends by
        // itself at pause or stop and refreshPlaybackState restarts it. A position of -1 means the
        // service has none, and shows as 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Audio622641.this.audioService != null) {
                    if(Audio622641.this.seekBar != null) {
                        int pos = Audio622641.this.audioService.getCurrentPosition();
                        if(pos != -1) {
                            Audio622641.this.seekBar.setProgress(pos);
                            Audio622641.this.setCurrentTime(TimeFormat.format(pos));
                        } else {
                            Audio622641.this.seekBar.setProgress(pos);
                            Audio622641.this.setCurrentTime("0:00");
                        }

                        if(Audio622641.this.audioService.isPlaying()) {
                            Audio622641.this.seekBar.postDelayed(Audio622641.this.progressUpdater, 1000L);
                        }

                    }
                }
            }
        };
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds share text for one item. When there is a title, any non-empty artist, album and year
     * are appended in that order inside brackets, separated by commas; remote items then get a
     * space and their uri. Without a title the uri alone is used, and a null item gives an empty
     * string. The result is always passed through the listening_to format string. Example: title
     * "Blue", artist "Ann", no album, year "1999" gives "Blue (Ann, 1999)".
     */
    private String describeItem(AudioItem item) {
        String msg = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean includeArtist = false;
                boolean includeAlbum = false;
                boolean includeYear = false;
                if(artist != null && artist.length() > 0) {
                    includeArtist = true;
                }

                if(album != null && album.length() > 0) {
                    includeAlbum = true;
                }

                if(year != null && year.length() > 0) {
                    includeYear = true;
                }

                // Example: title "Blue" with only album "Live" gives "Blue (Live)"; when none of
                // the three is present the brackets are left out entirely.
                if(includeArtist || includeAlbum || includeYear) {
                    title = title + " (";
                    if(includeArtist) {
                        title = title + artist;
                        if(includeAlbum) {
                            title = title + ", " + album;
                        }

                        if(includeYear) {
                            title = title + ", " + year;
                        }
                    } else if(includeAlbum) {
                        title = title + album;
                        if(includeYear) {
                            title = title + ", " + year;
                        }
                    } else if(includeYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // For a remote item the uri follows a single space, so "Blue (Ann)" becomes "Blue
                // (Ann) " followed by the uri.
                if(item.isRemote()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                msg = title;
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, msg);
    }

    /**
     * Sets a ringtone, notification or alarm sound once write-settings access is known. It stores
     * the request, then either asks for WRITE_EXTERNAL_STORAGE, whose answer arrives in
     * onRequestPermissionsResult with menuGroup as the request code, or, when the permission is
     * already held, calls setRingtone directly and clears the pending fields. onActivityResult
     * calls it again when the write-settings screen returns.
     */
    private void setRingtoneWithPermission(int menuGroup, int position) {
        this.pendingPermissionRequest = menuGroup;
        this.pendingItemIndex = position;
        // The rationale dialog is shown first only when the system reports that one should be.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // Any answer other than positive drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio622641.this.pendingItemIndex = -1;
                                Audio622641.this.pendingPermissionRequest = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored group, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio622641.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio622641.this.pendingPermissionRequest);
                                break;
                            default:
                                Audio622641.this.pendingItemIndex = -1;
                                Audio622641.this.pendingPermissionRequest = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio622641.this.pendingItemIndex = -1;
                        Audio622641.this.pendingPermissionRequest = -1;
                    }
                });
            } else {
                // No rationale is needed, so the request goes out directly with the group as its
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, menuGroup);
            }
        } else {
            // Maps the menu group to a RingtoneManager type. getRingtoneTypeName rejects group 3,
            // so the mapping must happen here. Any other group sets nothing.
            switch(menuGroup) {
                case 1:
                    this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(position, RingtoneManager.TYPE_ALARM);
            }

            this.pendingPermissionRequest = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load Audio622641_playlist.json, passing a maximum age.
     * The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter triggers expandPlaylist. Callers pass 86400000, which is 24 hours in
     * milliseconds, or 0.
     */
    private void refreshPlaylistFile(long maxAgeMillisecs) {
        Intent i = new Intent("com.quaderio.best_country_songs.Audio622641.PlaylistManager.action.LOAD", (Uri)null, this, Audio622641_PlaylistManager.class);
        i.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILENAME", "Audio622641_playlist.json");
        i.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(i);
    }

    /**
     * Fills the info-dialog fields for a live stream from StreamInfo. With usable info, the title
     * is followed by a blank line and the current song, e.g. "Radio" plus two line separators plus
     * "Song X". The stream block lists status, current and unique listeners, peak, maximum and
     * bitrate on separate lines. Null info or the StreamInfo.empty() instance, compared by
     * reference, leave only the item title. Artist, album and year are always blanked.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String extraMetadataString;
        if(info != null && info != StreamInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");
            if(info.getCurrentSong().length() > 0) {
                this.trackInfoTitle = item.title + lineBreak + lineBreak + info.getCurrentSong();
            } else {
                this.trackInfoTitle = item.title;
            }

            // A status of 0 reads as offline, and any other value as online.
            extraMetadataString = this.getString(info.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + lineBreak + this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak + this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak + this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak + this.getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            extraMetadataString = "";
        }

        this.trackInfoShoutcast = extraMetadataString;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * SEQUENTIAL and any unlisted mode restore the plain shuffle icon in inactiveColor. SHUFFLE
     * keeps the current icon and tints it activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            int color;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon in inactiveColor. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, and both end up tinted activeColor by the final SRC_IN filter.
     * Other values reset to the plain icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(view != null) {
            int color;
            switch(repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both modes come from the getters, which read the saved preference first, so the icons show
     * the stored choice even before a playlist exists.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * False when there is no cache service or the path is empty; otherwise the path is resolved
     * through the cache service and checked on disk.
     */
    private boolean isCacheFilePresent(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if(current != null) {
                Playlist.logState();
                // When the service's playlist matches this.playlist, its index is left as it is.
                // Otherwise the service's playlist is replaced only when it has the same identity
                // as newPlaylist; a different one makes the method return without touching the
                // service. The service's current index is kept if it still points at the service's
                // current item; if not, that item is searched for in newPlaylist, first as an item
                // and then by uri. Example: the service plays X with a stale index and X sits at 5
                // in newPlaylist, so index 5 is selected.
                if(!current.matches(this.playlist)) {
                    if(!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSameTrack(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's player state is copied onto the new playlist whenever the service
                // held a playlist.
                newPlaylist.playerState = this.audioService.getState();
            }

            // Also reached when the service held no playlist; it then receives newPlaylist without
            // any index work.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is created lazily with empty text and then reused, so repeated messages replace
     * the text of the same toast. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes both the progress and the
     * time.
     */
    private void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    private void startTitleBlink() {
        if(this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    @Override
    public void onItemClick(int position) {
        if(position >= 0) {
            this.playTrack(position);
            Audio622641.buildEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Builds the long-press menu for a row. Every entry uses the row position as its item id and
     * its group id as the action code that onContextItemSelected switches on, so a new entry needs
     * an unused group. Positions outside the playlist get no entries at all. A null item gets a
     * generic header but still the ringtone, sound and share entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // Groups 11-19: 11 download and play, 12 download, 13 cancel the download, 14 play,
                // 15 resume, 16 pause, 17 stop, 18 play from the start, 19 delete the download.
                boolean current = this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position) && !this.audioService.isStopped();
                if(current && this.audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                } else {
                    menu.add(current ? 15 : 14, position, 0, R.string.audio_context_menu_play);
                }

                if(current) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }

                // Play from start also appears for a non-current row whose cached progress is
                // above zero.
                if(current || this.audioCacheService != null && this.audioCacheService.getCacheItem(item.uri).progress > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
                }

                // Download entries appear only when the cache is bound and the item is
                // downloadable and not live. The choice is delete once a file exists, cancel while
                // queued or downloading, and otherwise download-and-play plus download.
                if(this.audioCacheService != null && item.isDownloadable() && !item.trackType.isLive()) {
                    CacheItem.CacheState cacheState = this.audioCacheService.getCacheItem(item.uri).state;
                    if(this.audioCacheService.hasFile(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    } else if(cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone-capable device; the notification, alarm and share
            // entries depend only on their enable flags.
            if(this.ringtoneMenuEnabled && this.isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio622641_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Applies the repeat mode to the service, this playlist and the indicator, then stores its
     * name under REPEAT_MODE with commit. commit writes synchronously, so getRepeatMode reads the
     * new mode back at once. A null or empty toast text shows nothing, which the options menu
     * uses.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toast != null && toast.length() > 0) {
            this.showToast(toast);
        }
    }

    /**
     * Sets the mode on this playlist and reshuffles it when shuffle is turned on. The service's
     * playlist gets the same mode. It is shuffled separately only when there is no local playlist
     * or it is not equivalent to the local one; otherwise the first shuffle is left to stand. The
     * name is stored under PLAYLIST_MODE and the indicator redrawn.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.equivalentTo(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toast != null && toast.length() > 0) {
            this.showToast(toast);
        }
    }

    /**
     * Takes a RingtoneManager type, not a menu group: TYPE_RINGTONE is 1, TYPE_NOTIFICATION 2 and
     * TYPE_ALARM 4. Any other value, including group number 3, throws IllegalArgumentException, so
     * the error toasts in setRingtone must receive the mapped type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch(ringtoneType) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                id = R.string.alarm_sound;
        }

        return this.getString(id);
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so the answer is true; from API 23
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    private boolean isPhoneCapable() {
        // A missing manager is treated as phone-capable.
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares against the literal value of Environment.MEDIA_MOUNTED, so read-only and absent
     * storage both count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Used when the app may not yet write system settings. It records the request and explains why
     * access is needed. On OK, the system's manage-write-settings screen opens for this package
     * with request code 50, and onActivityResult resumes the request; the negative button, back or
     * a cancel drop it.
     */
    private void requestWriteSettingsPermission(int menuGroup, int position) {
        this.pendingPermissionRequest = menuGroup;
        this.pendingItemIndex = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio622641.this.pendingItemIndex = -1;
                        Audio622641.this.pendingPermissionRequest = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.quaderio.best_country_songs"));
                        Audio622641.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio622641.this.pendingItemIndex = -1;
                        Audio622641.this.pendingPermissionRequest = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio622641.this.pendingItemIndex = -1;
                Audio622641.this.pendingPermissionRequest = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons and tells them apart by its which argument.
     * Dismissing with back or an outside touch reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                // resultCode is not consulted; canWriteSettings is asked again. If access was
                // granted and a request is still pending, setRingtoneWithPermission resumes, which
                // may then raise the storage permission prompt.
                if(this.pendingPermissionRequest != -1 && this.pendingItemIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingPermissionRequest, this.pendingItemIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * loadSavedRepeatMode returns null only when getPrefs does; otherwise it yields the stored
     * name or OFF. So the playlist, service and OFF fallbacks apply only without preferences, and
     * the saved choice otherwise wins over the playlist's own field.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE or SEQUENTIAL first, then the
     * playlist, the service and SEQUENTIAL when preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * position is a playlist position and ringtoneType a RingtoneManager type. Live streams
     * cannot be set, and TYPE_RINGTONE is refused on devices without telephony.
     * SetRingtoneService does the actual work.
     */
    private void setRingtone(int position, int ringtoneType) {
        // The checks run in this order: mounted storage, a playlist, a valid position, a non-live
        // track, and telephony for TYPE_RINGTONE. Each failure shows a long toast and sends
        // nothing.
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem audioItem = null;
                if(this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }

                if(audioItem != null) {
                    if(audioItem.trackType.isLive()){
                        (Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG)).show();
                    } else if(!this.isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE){
                        (Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)).show();
                    } else {
                        // SetRingtoneService receives the item itself, the playlist's audio folder
                        // and the type; its result broadcasts are delivered to
                        // SetRingtoneReceiver.
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.quaderio.best_country_songs.SetRingtoneService.AUDIO_ITEM", audioItem);
                        i.putExtra("com.quaderio.best_country_songs.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                        i.putExtra("com.quaderio.best_country_songs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(i);
                    }

                } else {
                    (Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)).show();
                }
            } else {
                (Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)).show();
            }
        } else {
            (Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG)).show();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the info-dialog texts, the item being fetched, the last failed stream uri and the
     * refresh flags; onCreate reads them back, not onRestoreInstanceState. The scroll offset is
     * stored only while the info dialog is up and its view exists, so a missing key reads back as
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable playlists react when the screen is returned to. The manager's stored status
     * decides: EXPANDED expands again from resources, SAVED reloads the saved file with a one-day
     * maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio622641_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.refreshPlaylistFile(86400000L);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the context-menu groups passed in setRingtoneWithPermission, and group
        // 3 maps to TYPE_ALARM. An empty grantResults means the request was interrupted, and it
        // is treated as denied.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending fields are cleared after every result, including request codes passed on to
        // the superclass.
        this.pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Marks a configuration change in progress; the framework calls this while retaining state
     * across recreation, and onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The modes live in this named file, which is separate from the activity-private
     * getPreferences file that holds the list state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.quaderio.best_country_songs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name must match a RepeatMode constant, or valueOf throws
     * IllegalArgumentException. A missing key reads as OFF.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null?Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())):null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null?Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())):null;
    }

    /**
     * Records the first fully visible row, plus the playlist's player state and current index, in
     * the activity's private preferences; restoreScrollPosition reads back only the row. When no
     * row is fully visible the layout manager reports -1, and 0 is stored instead.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int scrollPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(scrollPos == -1) {
                scrollPos = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", scrollPos);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * Scrolls to the saved row, or to row 0 when none was saved; nothing happens before onCreate
     * has created the layout manager.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int scrollPos = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(scrollPos);
            }
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Compares playlist identity, not content, between this screen and the service; false when
     * there is no service or no local playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The flag stays true while the menu item does not exist, so onCreateOptionsMenu can expand it
     * later; once the view is expanded the flag is cleared.
     */
    private void showRefreshAction() {
        this.refreshAnimating = true;
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        }

    }

    /**
     * Collapses the action view when the item exists, and drops the pending flag in every case.
     */
    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshAnimating = false;
    }

    /**
     * Redraws the controls from the service, looking the seek bar up again each time. When the
     * service plays this playlist and is prepared, the maximum, progress and both times come from
     * it, with -1 shown as 0:00, and the progress loop starts if it is playing; an unprepared
     * player shows progress 0. Otherwise every control returns to idle: seek bar disabled, play
     * button shown, no_track title, blink stopped and rows redrawn. Without a seek bar in the
     * layout nothing changes.
     */
    private void refreshPlaybackState() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            boolean playingThisPlaylist = false;
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                playingThisPlaylist = true;
            }

            if(playingThisPlaylist) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached or
                    // the title is missing or reads no_track, so an error or a blank title set by
                    // a broadcast is kept.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    String timestr = null;
                    int ms = this.audioService.getCurrentPosition();
                    if(ms != -1) {
                        this.seekBar.setProgress(ms);
                        timestr = TimeFormat.format(ms);
                    } else {
                        this.seekBar.setProgress(0);
                        timestr = "0:00";
                    }

                    this.setCurrentTime(timestr);
                    ms = this.audioService.getDuration();
                    if(ms != -1) {
                        timestr = TimeFormat.format(ms);
                    } else {
                        timestr = "0:00";
                    }

                    this.setTotalTime(timestr);
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is set again on every refresh. Only drags by the user seek, and
                // only while this playlist is still the service's; the time label follows the drag
                // either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio622641.this.audioService != null) {
                            if(Audio622641.this.isPlayingThisPlaylist()) {
                                Audio622641.this.audioService.seekTo(progress);
                            }

                            Audio622641.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                // recyclerView is set in onCreate, before onStart first calls this method.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Exactly one of play and pause is visible, with pause shown only while this playlist is
     * playing. The views are looked up lazily and skipped when absent.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if(playing && this.isPlayingThisPlaylist()) {
            showPause = true;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Finds the view on first use; until the view exists the text is dropped.
     */
    private void setCurrentTime(String timestr) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timestr);
        }

    }

    private void setTotalTime(String timestr) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(timestr);
        }

    }

    /**
     * Starts the track at an adapter position, which equals the playlist index. The local
     * playlist's index is set first, then the adapter item confirms that the position exists. The
     * service receives the playlist and a play intent carrying TRACK_INDEX, and nothing starts
     * without a service reference. If the service is not bound, a bind is requested and
     * onServiceConnected redraws later; otherwise the controls are redrawn now.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null?adapter.getItem(position):null;
        if(audioItem != null) {
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setResume(false);
                Intent startIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                startIntent.putExtra("com.quaderio.best_country_songs.extra.TRACK_INDEX", position);
                this.startService(startIntent);
                // Dropping the cached title view lets refreshPlaybackState replace the title with
                // the service's now-playing text.
                this.trackTitleView = null;
                if(!this.serviceBound) {
                    this.bindRequested = true;
                    this.bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.refreshPlaybackState();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Stops the timer and makes the time view visible again; both steps are skipped until the view
     * has been found.
     */
    private void stopTitleBlink() {
        if(this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager. An empty AUTOMATIC
     * playlist, named and carrying the current modes and this class name as its id, is registered
     * with the manager first. The intent then passes the four track string-array ids and asks the
     * manager to save to Audio622641_playlist.json afterwards. The refresh action view stays
     * expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.quaderio.best_country_songs.Audio622641.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio622641_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio622641/playlist_1";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio622641_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622641_track_files);
        i.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622641_track_titles);
        i.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622641_track_descriptions);
        i.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622641_track_types);
        i.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILENAME", "Audio622641_playlist.json");
        i.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(i);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps the playlist into the existing
     * one, then restores the saved scroll row. With both a playlist and a service present, a
     * pending autoPlayTrack or playFirstOnConnect starts playback. autoPlayTrack is cleared even
     * when nothing was played, for example with index 3 while the service is already paused on
     * this playlist.
     */
    private void refreshTrackList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                TrackListAdapter adapter = new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio622641);
                this.recyclerView.setAdapter(adapter);
            } else {
                TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreScrollPosition();
            if(this.playlist != null && this.audioService != null) {
                boolean samePlaylist;
                if(this.autoPlayTrack >= 0) {
                    // samePlaylist is true when the service already holds this playlist. The
                    // requested track plays when the service is stopped, or when it is paused on
                    // some other playlist.
                    samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if(!this.playFirstOnConnect) {
                        return;
                    }

                    samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.playFirstOnConnect = false;
            }

        }
    }

    /**
     * Publishes this playlist as the manager's current playlist, then asks the manager to write it
     * to Audio622641_playlist.json. The manager answers with PLAYLIST_SAVED, which the receiver
     * ignores.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.quaderio.best_country_songs.Audio622641.PlaylistManager.action.SAVE", (Uri)null, this, Audio622641_PlaylistManager.class);
        i.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILENAME", "Audio622641_playlist.json");
        Audio622641_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(i);
    }

    /**
     * Saves the list position on every pause, so a later create or refresh can scroll back to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.configChanging = false;
    }

    /**
     * Sets up the views, restores saved fields and obtains the playlist. The restored state is
     * applied before the playlist step because showingTrackInfo picks the reload age there.
     * Binding and receiver registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio622641_activity_title);
        // When the layout has the stub, the player controls are inflated into it; a null inflate
        // result hides the stub.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.defaultColor == -1) {
            this.defaultColor = ColorUtil.getThemeColor(this);
        }

        boolean restoringDialog;
        // The restored fields use the keys written by onSaveInstanceState. A fresh start leaves
        // them at their defaults with restoringDialog false.
        if(savedInstanceState != null) {
            restoringDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringDialog;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as a dialog being restored, even if the info
            // dialog itself was not showing.
            if(this.trackInfoItem != null) {
                restoringDialog = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringDialog = false;
        }

        Intent intent = this.getIntent();
        if(intent != null && savedInstanceState == null) {
            // -1 when the extra is absent. A recreated screen does not read it again.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.playFirstOnConnect = false;
        // When the manager is idle, expandable resources trigger a load of the saved file with a
        // one-day maximum age, or 0 while an info dialog is being restored. Other resources become
        // the playlist at once, with modes from preferences and this class name as the id.
        if(!Audio622641_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.matchesResources(this, R.array.Audio622641_track_types, R.array.Audio622641_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                this.refreshPlaylistFile(!this.showingTrackInfo && !restoringDialog?86400000L:0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio622641/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio622641_track_files, R.array.Audio622641_track_titles, R.array.Audio622641_track_descriptions, R.array.Audio622641_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshTrackList();
            }
        } else {
            // While the manager is still loading or expanding, its broadcast will deliver the
            // playlist. After recreation the expandable flags are already restored, so they are
            // recomputed only on a fresh start.
            if(savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.matchesResources(this, R.array.Audio622641_track_types, R.array.Audio622641_track_files);
            }

            if(Audio622641_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The hardware volume keys control playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyThemeColors to use the toolbar theme's colours; onToolbarSwatchReady later
        // passes a real colour.
        this.applyThemeColors(-1);
    }

    /**
     * Fills managed dialogs each time they are shown. For id 2, each of the artist, album, year,
     * stream and description sections shows its heading, divider and text only when its field is
     * non-empty, so empty sections take no space. For id 3, the progress dialog starts the info
     * fetch for trackInfoItem. Each result path that produces info posts to the handler, which
     * removes dialog 3, stores the texts and opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        TextView titleView;
        switch(id) {
            case 2:
                if(this.showingTrackInfo && this.trackInfoView != null) {
                    titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if(titleView != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                    }

                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    view = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if(text != null) {
                            text.setText(this.trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if(view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if(text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    view = this.trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if(text != null) {
                            text.setText(this.trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if(view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if(text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    view = this.trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if(text != null) {
                            text.setText(this.trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if(view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if(text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    view = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if(text != null) {
                            text.setText(this.trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if(view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if(text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    view = this.trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if(text != null) {
                            text.setText(this.trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable so it runs after
                            // the view has processed the new description text.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio622641.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if(view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if(text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem item = this.trackInfoItem;
                if(item != null) {
                    // Live streams are queried through RemoteInfoTask unless their uri failed last
                    // time; files have their embedded tags read. A null uri also skips the lookup,
                    // because isDifferentFromLastHtml returns false for it.
                    if(item.trackType.isLive()) {
                        if(this.isDifferentFromLastHtml(item.uri)) {
                            this.trackInfoItem = item;
                            RemoteInfoTask.Listener listener = new RemoteInfoTask.Listener() {
                                @Override
                                public void onTaskComplete(StreamInfo info) {
                                    Audio622641.this.showTrackInfoDialog(item, info);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // Only these two codes keep the failed uri in lastBadHtml.
                                    if((code == RemoteInfoTask.ERROR_HTTP_STATUS) || (code == RemoteInfoTask.ERROR_NOT_7_HTML)) {
                                        Audio622641.this.lastBadHtml = uri;
                                    }
                                }
                            };
                            // Stored so that cancelling the progress dialog, or onDestroy, can
                            // cancel the task.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            this.trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        } else {
                            this.showTrackInfoDialog(item, StreamInfo.empty());
                        }
                    } else {
                        this.trackInfoItem = item;
                        FileInfoCallback tagListener = new FileInfoCallback() {
                            @Override
                            public void onCancelled() {
                                Audio622641.this.removeDialog(3);
                                Toast.makeText(Audio622641.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onPostExecute(CacheableInfo info) {
                                // A null info leaves title, artist, album and year empty.
                                final TrackInfo tags = (info != null) ? (TrackInfo) info : new TrackInfo();
                                // Both fields are cleared before posting, so a state save after
                                // this point no longer records a fetch in progress.
                                Audio622641.this.trackInfoTask = null;
                                Audio622641.this.trackInfoItem = null;
                                if(Audio622641.this.handler != null) {
                                    Audio622641.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio622641.this.removeDialog(3);
                                            Audio622641.this.trackInfoTitle = tags.title != null && tags.title.length() > 0?tags.title:item.title;
                                            Audio622641.this.trackInfoAlbum = tags.album;
                                            Audio622641.this.trackInfoArtist = tags.artist;
                                            Audio622641.this.trackInfoYear = tags.year;
                                            Audio622641.this.trackInfoShoutcast = "";
                                            Audio622641.this.trackInfoDescription = item.description;
                                            Audio622641.this.trackInfoScrollY = 0;
                                            Audio622641.this.showingTrackInfo = true;
                                            Audio622641.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset items open a descriptor from the app's assets; all other items are
                        // read from their uri.
                        if(item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                            this.trackInfoTask = assetTask;

                            try {
                                String fileName = item.uri;
                                // The playlist's audio folder prefixes the asset path: folder
                                // "audio" and uri "a.mp3" give "audio/a.mp3". A null or empty
                                // folder leaves the uri as it is.
                                String folder = this.playlist.audioFolder;
                                String path = fileName;
                                if(folder != null && !"".equals(folder)) {
                                    path = folder + '/' + fileName;
                                }

                                AssetFileDescriptor afd = this.getAssets().openFd(path);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if(this.handler != null) {
                                    // Without readable tags, fall back to the basic track info.
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio622641.this.removeDialog(3);
                                            Audio622641.this.setTrackInfo(item, null);
                                            Audio622641.this.trackInfoScrollY = 0;
                                            Audio622641.this.showingTrackInfo = true;
                                            Audio622641.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(tagListener);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else if(this.handler != null) {
                    // A null item leaves nothing to fetch, so the progress dialog is removed on a
                    // later pass of the message loop.
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio622641.this.removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }

    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri passes.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Clears the fetch markers at once and does the dialog swap on the handler's thread, since the
     * caller can be a task callback. removeDialog(3) runs before showDialog(2), so the progress
     * dialog is gone before the info dialog opens.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio622641.this.removeDialog(3);
                    Audio622641.this.setTrackInfo(item, info);
                    Audio622641.this.trackInfoScrollY = 0;
                    Audio622641.this.showingTrackInfo = true;
                    Audio622641.this.showDialog(2);
                }
            });
        }

    }

    /**
     * Creates each managed dialog once per id, until removeDialog drops it. Id 2 inflates the info
     * layout and keeps it in trackInfoView for onPrepareDialog, and OK or cancel clear
     * showingTrackInfo. Id 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio622641.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio622641.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request creates a fresh one; with no task running, the dialog is only
                // dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio622641.this.trackInfoTask != null) {
                            Audio622641.this.trackInfoTask.cancel(true);
                            Audio622641.this.trackInfoTask = null;
                            Audio622641.this.trackInfoItem = null;
                            Audio622641.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Handles control-bar clicks. Pause and stop go straight to the service. Previous and next go
     * through the service while it plays this playlist; otherwise they only move this playlist's
     * index and redraw the rows. Shuffle toggles, and repeat cycles from OFF to ONE_TRACK to
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            switch(v.getId()) {
                case R.id.play:
                    // Play needs audioService, so a tap before the service connects does nothing.
                    // It hands over the playlist and starts its current index, or 0 when there is
                    // no playlist.
                    if(this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        Intent startIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                        startIntent.putExtra("com.quaderio.best_country_songs.extra.TRACK_INDEX", this.playlist != null? this.playlist.getCurrentIndex():0);
                        startIntent.putExtra("com.quaderio.best_country_songs.extra.PLAYER_TYPE", 0);
                        this.startService(startIntent);
                        Audio622641.buildEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if(this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if(this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if(this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
                    } else if(this.playlist != null) {
                        this.playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if(this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
                    } else if(this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }

        }
    }

    /**
     * When enabled, share is forced into the toolbar; otherwise it is removed. The refresh item
     * exists only when needRefreshAction is set, and its reference is kept for showRefreshAction;
     * a request made before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshAnimating) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A background of -1 means no swatch colour, so the controls keep their background while the
     * foreground is still applied; a foreground of -1 again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(foregroundColor);
    }

    /**
     * Sets activeColor from the argument, or from the toolbar theme when the argument is -1,
     * keeping the old value if the theme attribute is missing. inactiveColor starts equal to
     * activeColor and is replaced by the theme's secondary colour, with activeColor passed along,
     * when the theme resolves. The buttons, title and times get activeColor, and the indicators
     * start inactive until the update methods recolour them.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                this.activeColor = ThemeAttrs.getDefaultColor(ThemeAttrs.resolveTheme(this, themeId));
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int inactiveThemeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if(inactiveThemeId != 0) {
            this.inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.resolveTheme(this, inactiveThemeId), this.activeColor);
        }

        ImageView view = (ImageView)this.findViewById(R.id.play);
        if(view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)this.findViewById(R.id.pause);
        if(view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)this.findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(this.activeColor);
        }

        tv = (TextView)this.findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(this.activeColor);
        }

        view = (ImageView)this.findViewById(R.id.prev);
        if(view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)this.findViewById(R.id.next);
        if(view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)this.findViewById(R.id.time_total);
        if(tv != null) {
            tv.setTextColor(this.activeColor);
        }

    }

    /**
     * processed stays false for the shuffle items and for the repeat items when there is no
     * playlist, so super.onOptionsItemSelected also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        Intent intent;
        switch(item.getItemId()) {
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // The list position is saved before expanding, so the rebuilt list can scroll back to
            // it.
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                Audio622641.buildEventName();
                this.getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            // The share text comes, in order, from three sources. First is the prepared service's
            // now-playing text, excluding the no_track placeholder, with a remote item's uri
            // appended. Next is the current local item via describeItem, and last the app title.
            // Each is wrapped in listening_to.
            case R.id.share:
                String msg = "";
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String currentString = this.audioService.getNowPlayingText();
                    if(currentString != null && currentString.length() > 0 && !currentString.equals(this.getString(R.string.no_track))) {
                        msg = this.getString(R.string.listening_to, new Object[]{currentString});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(msg.length() > 0) {
                            msg = msg + " ";
                        }

                        msg = msg + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    msg = this.describeItem(this.playlist.getCurrentItem());
                }

                if(msg.length() == 0) {
                    msg = this.getString(R.string.listening_to, new Object[]{ColorUtil.getAppTitle(this, this.defaultColor)});
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", msg);
                this.startActivity(intent);
                processed = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
                processed = true;
                break;
            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu, and the group id is the
     * action. Groups 1 to 3 first need write-settings access, then storage permission; group 6
     * opens the info flow; groups 11 to 19 drive downloads and playback. Handled groups return
     * true even when a null playlist or item made them do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if(position != -1) {
            switch(item.getGroupId()) {
                case 1:
                    if(this.ringtoneMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if(this.shareMenuEnabled) {
                        int errorId = 0;
                        Intent intent = null;
                        if(this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(position);
                            if(shareItem != null) {
                                String shareText = this.describeItem(shareItem);
                                if(shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, ColorUtil.getAppTitle(this, this.defaultColor));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                        }

                        if(errorId != 0) {
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            // trackInfoItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the fetch and removes the dialog
                            // when it is null.
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download-and-play builds a PendingIntent that would play this position with this
                // playlist's id and the manager's action prefix, and hands it to the cache service
                // as its autoplay intent. The play intent also carries a PendingIntent for the
                // manager's load of Audio622641_playlist.json.
                case 11:
                    if(this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(position);
                        if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLive()) {
                            // Fresh request codes from IdGenerator keep a later download-and-play
                            // from matching an earlier PendingIntent. Extras do not count when
                            // PendingIntents are compared, and with flags 0 a match would return
                            // the existing intent with its old track index.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = downloadItem.title;
                            Intent playIntent = new Intent("com.quaderio.best_country_songs.audio.action.PLAY", (Uri)null, this, AudioService.class);
                            playIntent.putExtra("com.quaderio.best_country_songs.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.quaderio.best_country_songs.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.quaderio.best_country_songs.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.quaderio.best_country_songs.extra.PLAYLIST_MANAGER_PREFIX", Audio622641_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.quaderio.best_country_songs.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio622641_PlaylistManager.createLoadIntent(this, "Audio622641_playlist.json");
                            playIntent.putExtra("com.quaderio.best_country_songs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent resultIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(resultIntent != null) {
                                // With the cache bound, the download starts directly; otherwise an
                                // intent starts the cache service with the same uri and autoplay
                                // intent.
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(downloadItem.uri, false, true, resultIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.quaderio.best_country_songs.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.quaderio.best_country_songs.extra.FROM_URI", downloadItem.uri);
                                    cacheIntent.putExtra("com.quaderio.best_country_songs.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.quaderio.best_country_songs.extra.AUTOPLAY_INTENT", resultIntent);
                                    this.startService(cacheIntent);
                                }

                                Audio622641.buildEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // A plain download uses the same two routes with autoplay off.
                case 12:
                    if(this.playlist != null) {
                        AudioItem queueItem = this.playlist.getItem(position);
                        if(queueItem != null && queueItem.isDownloadable() && !queueItem.trackType.isLive()) {
                            Intent downloadIntent;
                            if(this.audioCacheService == null) {
                                downloadIntent = new Intent("com.quaderio.best_country_songs.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.quaderio.best_country_songs.extra.FROM_URI", queueItem.uri);
                                downloadIntent.putExtra("com.quaderio.best_country_songs.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            } else {
                                this.audioCacheService.downloadFile(queueItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem cancelItem = this.playlist.getItem(position);
                        if(cancelItem != null) {
                            this.audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(position);
                    Audio622641.buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only if the row is still the service's current track on this
                // playlist, so a menu left open after the track changed does nothing.
                case 16:
                    if(this.audioService != null && this.playlist != null) {
                        boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if(isCurrentTrack) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResume(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if(isCurrentTrack) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResume(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;
                // Play from start on the current track seeks the player to 0 and resets the cached
                // progress. On any other row only the cached progress is reset, which needs the
                // cache service. The rows are redrawn when anything changed.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResume(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
                            }

                            changed = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletion goes to the bound cache service, or through a DELETE intent when the
                // service is not bound.
                case 19:
                    if(this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(position);
                        if(deleteItem != null) {
                            Intent deleteIntent;
                            if(this.audioCacheService == null) {
                                deleteIntent = new Intent("com.quaderio.best_country_songs.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.quaderio.best_country_songs.extra.FROM_URI", deleteItem.uri);
                                this.startService(deleteIntent);
                            } else {
                                this.audioCacheService.deleteCachedFile(deleteItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Checks the shuffle and repeat submenu items that match the current modes, with OFF as the
     * repeat fallback.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu menuToCheck;
        MenuItem menuItem;
        if(shuffleMenuItem != null) {
            menuToCheck = shuffleMenuItem.getSubMenu();
            if(menuToCheck != null) {
                menuItem = menuToCheck.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null) {
            menuToCheck = repeatMenuItem.getSubMenu();
            if(menuToCheck != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                menuItem = menuToCheck.findItem(id);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds AudioService unless it is bound or a bind was already requested, and binds
     * AudioCacheService unless it is bound. The receivers are registered once per start and
     * removed in onStop. The final refresh can find no service yet, and then shows the idle state
     * until onServiceConnected redraws.
     */
    @Override
    public void onStart() {
        super.onStart();
        // playerType is read from preferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent i = new Intent("com.quaderio.best_country_songs.audio.action.START", (Uri)null, this, AudioService.class);
            i.putExtra("com.quaderio.best_country_songs.extra.PLAYER_TYPE", 0);
            this.bindService(i, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(!this.cacheBound) {
            Intent i = new Intent("com.quaderio.best_country_songs.AudioCache.action.START", (Uri)null, this, AudioCacheService.class);
            // cacheBound takes the return value of bindService, so true means the bind was
            // accepted, not that audioCacheService is already set.
            this.cacheBound = this.bindService(i, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;
        if(this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.quaderio.best_country_songs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.quaderio.best_country_songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.quaderio.best_country_songs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.quaderio.best_country_songs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.quaderio.best_country_songs.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.quaderio.best_country_songs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.quaderio.best_country_songs.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.quaderio.best_country_songs.Audio622641.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.quaderio.best_country_songs.Audio622641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.quaderio.best_country_songs.Audio622641.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.quaderio.best_country_songs.Audio622641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.quaderio.best_country_songs.Audio622641.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        this.refreshPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if(this.playlistExpandable && !Audio622641_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding when only bindRequested is set also covers a bind still in progress.
        // audioService itself is kept until onDestroy.
        if(this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cached views are dropped, so the next lookups find the views of the current layout.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * Cancels an info fetch that is still running, then drops the fetch item and the service
     * reference before the superclass runs.
     */
    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.canNavigate(this, "material");
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.quaderio.best_country_songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if("com.quaderio.best_country_songs.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Receives the playlist manager's outcomes. LOADED and EXPANDED both install the manager's
     * current playlist with the saved modes, pass it through syncServicePlaylist, rebuild the rows
     * and redraw the indicators; LOADED also saves the playlist again and redraws playback.
     * NOT_LOADED falls back to expanding from resources. ERROR with status ERROR_EXPANDING hides
     * the refresh view, while SAVED and other errors do nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sync;
            if("com.quaderio.best_country_songs.Audio622641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sync is decided against the previous playlist, before it is replaced. The
                // service gets the new instance when it has no playlist or one with the same
                // identity.
                sync = Audio622641.this.audioService != null && (Audio622641.this.audioService.getPlaylist() == null || Audio622641.this.audioService.getPlaylist().isSamePlaylist(Audio622641.this.playlist));
                Playlist.RepeatMode repeatMode = Audio622641.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio622641.this.getShuffleMode();
                Playlist playlist = Audio622641_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio622641.this.playlist = playlist;
                    // The modes come from preferences and override whatever the loaded file
                    // carried.
                    Audio622641.this.playlist.repeatMode = repeatMode;
                    Audio622641.this.playlist.shuffleMode = shuffleMode;
                    Audio622641.this.syncServicePlaylist(Audio622641.this.playlist);
                    Audio622641.this.refreshTrackList();
                    Audio622641.this.updateModeIndicators();
                    Audio622641.this.savePlaylist();
                    if(sync) {
                        Audio622641.this.audioService.setPlaylist(Audio622641.this.playlist);
                        Audio622641.this.audioService.startPosition = 0;
                    }

                    Audio622641.this.refreshPlaybackState();
                    // A service paused on this playlist starts the blink, as it does on service
                    // connect.
                    if(Audio622641.this.audioService != null && Audio622641.this.isPlayingThisPlaylist() && Audio622641.this.audioService.getState() == AudioService.PlayerState.Paused && Audio622641.this.titleBlinker != null) {
                        Audio622641.this.titleBlinker.start();
                    }
                }
            } else {
                if("com.quaderio.best_country_songs.Audio622641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Audio622641.this.expandPlaylist();
                } else if("com.quaderio.best_country_songs.Audio622641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    sync = Audio622641.this.audioService != null && (Audio622641.this.audioService.getPlaylist() == null || Audio622641.this.audioService.getPlaylist().isSamePlaylist(Audio622641.this.playlist));
                    Playlist.RepeatMode repeatMode = Audio622641.this.getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = Audio622641.this.getShuffleMode();
                    Playlist playlist = Audio622641_PlaylistManager.getCurrentPlaylist();
                    if(playlist != null) {
                        Audio622641.this.playlist = playlist;
                        Audio622641.this.playlist.repeatMode = repeatMode;
                        Audio622641.this.playlist.shuffleMode = shuffleMode;
                        Audio622641.this.syncServicePlaylist(Audio622641.this.playlist);
                        Audio622641.this.refreshTrackList();
                        Audio622641.this.updateModeIndicators();
                        if(sync) {
                            Audio622641.this.audioService.setPlaylist(Audio622641.this.playlist);
                            Audio622641.this.audioService.startPosition = 0;
                        }
                    }

                    Audio622641.this.hideRefreshAction();
                } else if(!"com.quaderio.best_country_songs.Audio622641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.quaderio.best_country_songs.Audio622641.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // An unknown status name makes valueOf throw IllegalArgumentException.
                    String statusName = intent.getStringExtra("com.quaderio.best_country_songs.PlaylistManager.extra.STATUS");
                    if(statusName != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch(status) {
                            case ERROR_EXPANDING:
                                Audio622641.this.hideRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles player broadcasts only while the service plays this playlist; every broadcast about
     * another playlist is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio622641.this.isPlayingThisPlaylist()) {
                if("com.quaderio.best_country_songs.broadcast.STATE_CHANGED".equals(action)) {
                    String keyPlayerState = intent.getStringExtra("com.quaderio.best_country_songs.extra.STATE");
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(keyPlayerState);
                    switch(state) {
                        // Preparing shows the now-playing text, the pause button and a zeroed seek
                        // bar.
                        case Preparing:
                            if(Audio622641.this.audioService != null) {
                                Audio622641.this.setTrackTitle(Audio622641.this.audioService.getNowPlayingText());
                            }

                            Audio622641.this.updatePlayPauseButtons(true);
                            Audio622641.this.stopTitleBlink();
                            if(Audio622641.this.seekBar != null) {
                                Audio622641.this.seekBar.setProgress(0);
                            }

                            Audio622641.this.setCurrentTime("0:00");
                            break;
                        // Stopped resets the seek bar and blanks the title unless it already reads
                        // no_track.
                        case Stopped:
                            Audio622641.this.resetSeekBar();
                            Audio622641.this.updatePlayPauseButtons(false);
                            Audio622641.this.stopTitleBlink();
                            if(Audio622641.this.statusText != null && !Audio622641.this.statusText.equals(Audio622641.this.getString(R.string.no_track))) {
                                Audio622641.this.setTrackTitle("");
                            }
                            break;
                        // Playing redraws from the service, which also restarts the progress loop.
                        case Playing:
                            Audio622641.this.refreshPlaybackState();
                            Audio622641.this.updatePlayPauseButtons(true);
                            Audio622641.this.stopTitleBlink();
                            break;
                        // Paused shows the play button and starts the blink.
                        case Paused:
                            Audio622641.this.updatePlayPauseButtons(false);
                            Audio622641.this.startTitleBlink();
                            break;
                        default:
                            break;
                    }

                    // The rows are redrawn after any state change, so each row follows the player.
                    RecyclerView.Adapter adapter = Audio622641.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String text;
                    // Position broadcasts carry SEEK_POSITION in milliseconds, or 0 when the extra
                    // is missing.
                    if("com.quaderio.best_country_songs.broadcast.POSITION_CHANGED".equals(action)) {
                        if(Audio622641.this.seekBar != null) {
                            int pos = intent.getIntExtra("com.quaderio.best_country_songs.extra.SEEK_POSITION", 0);
                            Audio622641.this.seekBar.setProgress(pos);
                            Audio622641.this.setCurrentTime(TimeFormat.format(pos));
                        }
                    } else if("com.quaderio.best_country_songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        text = intent.getStringExtra("com.quaderio.best_country_songs.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes no_track. A non-empty text arriving while the player
                        // is stopped is blanked, unless the title already reads no_track.
                        if(text == null || text.length() == 0) {
                            text = Audio622641.this.getString(R.string.no_track);
                        } else if(Audio622641.this.audioService != null && Audio622641.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio622641.this.statusText != null && !Audio622641.this.statusText.equals(Audio622641.this.getString(R.string.no_track))) {
                            text = "";
                        }

                        Audio622641.this.setTrackTitle(text);
                    } else if(!"com.quaderio.best_country_songs.broadcast.TRACK_CHANGED".equals(action)) {
                        // TRACK_CHANGED takes no action; ERROR shows its message in the title.
                        if("com.quaderio.best_country_songs.broadcast.ERROR".equals(action)) {
                            text = intent.getStringExtra("com.quaderio.best_country_songs.extra.ERROR_MESSAGE");
                            if(text != null) {
                                Audio622641.this.setTrackTitle(text);
                            }
                        }
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache state of every playlist track in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the playlist and both services through it on
         * the background thread.
         */
        Audio622641 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when the task was not cancelled and some cache entry changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        /**
         * Walks every playlist track the cache tracks. Local entries are marked incomplete when
         * their file is missing or storage is disabled; DOWNLOADED entries are marked complete
         * when the file exists and reset to NONE otherwise. With a player bound, queued tracks
         * start downloading if auto-download is on, stale PLAYING or STREAMING entries become
         * STOPPED, and the current track gets PLAYING, STREAMING or PAUSED. Example: a local entry
         * whose file was deleted becomes incomplete and changed is true.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if(playlist != null && this.activity.audioCacheService != null) {
                // The storage and auto-download settings are read once per run.
                boolean storageAvailable = ConnectionUtil.isCacheEnabled();
                boolean downloadEnabled = ConnectionUtil.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // currentItem matters only while this playlist is playing; otherwise every
                    // playing or streaming entry here becomes STOPPED.
                    AudioItem currentItem = playingThisPlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int count = this.activity.playlist.size();

                    // Each pass checks isCancelled, so onStop can end the walk between tracks.
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if(track != null) {
                            String trackURL = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentItem);
                            if(this.activity.audioCacheService.isTracked(trackURL)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(trackURL);
                                if(cacheItem.isLocal) {
                                    if(!(storageAvailable && this.activity.isCacheFilePresent(cacheItem.filePath))) {
                                        this.activity.audioCacheService.setItemComplete(trackURL, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Reconfirming a DOWNLOADED file still counts as a change, so
                                    // the rows are redrawn.
                                    if(storageAvailable && this.activity.isCacheFilePresent(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setItemComplete(trackURL, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(trackURL, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if(downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(track.isDownloadable() && !track.trackType.isLive()) {
                                        this.activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setItemState(trackURL, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if(playingThisPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state.
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.audioCacheService.setItemState(trackURL, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only file presence is reconciled; play states and queued
                    // downloads are left alone.
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if(track != null) {
                            String trackURL = track.uri;
                            if(this.activity.audioCacheService.isTracked(trackURL)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(trackURL);
                                if(cacheItem.isLocal) {
                                    if(storageAvailable && this.activity.isCacheFilePresent(cacheItem.filePath)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemComplete(trackURL, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(storageAvailable && this.activity.isCacheFilePresent(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setItemComplete(trackURL, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(trackURL, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }
    }
}
