/*
 * Plays tracks through the screens' list rows, control bar buttons, options menu and seek bar, and
 * checks the AudioService state and the views it updates. tap and press click a view and then
 * settle the host, so the service's replies reach the screen before anything is asserted. Tracks
 * report TRACK_MILLIS as their length, and host.advance moves the clock forward, so position
 * updates and track completions happen without real waiting.
 */
package com.quaderio.best_country_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final AppHost host = new AppHost();

    private void tap(Activity screen, int row) {
        // findViewByPosition returns only rows that are laid out, so the row must be on screen.
        AppHost.list(screen).getLayoutManager().findViewByPosition(row).performClick();
        host.settle();
    }

    private void press(Activity screen, int button) {
        screen.findViewById(button).performClick();
        host.settle();
    }

    @Test
    public void tapOnATrackPlaysItOnEitherScreen() {
        // The same checks run on both screens in turn. Each round destroys its activity, so the
        // next launch starts fresh.
        for (Class<? extends Activity> type : new Class[]{Audio622640.class, Audio622641.class}) {
            Activity screen = host.launch(type);
            tap(screen, 1);
            assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
            assertEquals(AppHost.rowTitle(screen, 1), AppHost.text(screen, R.id.track_title));
            assertEquals("3:00", AppHost.text(screen, R.id.time_total));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
            host.controller.pause().stop().destroy();
        }
    }

    @Test
    public void anAutoPlayTrackPlaysAtLaunchAndNotAgainOnRotation() {
        // A launcher shortcut that names the track to play.
        Intent shortcut = new Intent(Intent.ACTION_MAIN).setClassName(host.app, Audio622640.class.getName()).putExtra("AutoPlayTrack", 1);
        host.controller = Robolectric.buildActivity(Audio622640.class, shortcut).setup();
        host.settle();
        assertEquals("Dusty Boots", host.audioService.getNowPlayingText());
        // The player is paused and recreate mimics a rotation. The state staying Paused shows that
        // the new instance does not act on the extra again.
        press(host.controller.get(), R.id.pause);
        host.controller.recreate();
        host.settle();
        assertEquals(AudioService.PlayerState.Paused, host.audioService.getState());
    }

    @Test
    public void controlsBarDrivesThePlayer() {
        Audio622640 screen = host.launch(Audio622640.class);
        tap(screen, 0);
        // At 5500 ms the current time reads 0:05, with seconds rounded down.
        host.advance(5500);
        assertEquals("0:05", AppHost.text(screen, R.id.time_current));

        press(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Half a second after the pause, the current time is hidden, and pressing play shows it
        // again.
        host.advance(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        press(screen, R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
        assertEquals("Open Road", host.audioService.getNowPlayingText());

        // next and prev each step one row, away from Open Road and back.
        press(screen, R.id.next);
        assertEquals("Dusty Boots", AppHost.text(screen, R.id.track_title));
        press(screen, R.id.prev);
        assertEquals("Open Road", AppHost.text(screen, R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.PlayerState.Stopped, host.audioService.getState());
        // Stopping resets the shown position to 0:00.
        assertEquals("0:00", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void prevAndNextMoveOnlyTheLocalCursorWhileAnotherListPlays() {
        Audio622641 other = host.launch(Audio622641.class);
        tap(other, 0);
        host.controller.pause().stop();
        Audio622640 screen = host.launch(Audio622640.class);
        // Row 0 of the other screen is still playing. next here only activates row 0 of this list
        // and leaves Front Porch Swing playing, and prev from row 0 wraps to row 3.
        press(screen, R.id.next);
        assertEquals("Front Porch Swing", host.audioService.getNowPlayingText());
        assertTrue(AppHost.list(screen).getLayoutManager().findViewByPosition(0).isActivated());
        press(screen, R.id.prev);
        assertTrue(AppHost.list(screen).getLayoutManager().findViewByPosition(3).isActivated());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio622641 screen = host.launch(Audio622641.class);
        tap(screen, 0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called as if the user dragged to 60000 ms (fromUser true), which must
        // seek the player and show 1:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.settle();
        assertEquals(60000, host.audioService.getCurrentPosition());
        assertEquals("1:00", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatPersistAcrossARestartAndApplyToThePlayer() {
        Audio622640 screen = host.launch(Audio622640.class);
        tap(screen, 0);
        // One press of repeat gives ONE_TRACK, and one press of shuffle gives SHUFFLE.
        press(screen, R.id.indicator_repeat);
        press(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        // Shuffle off again: next walks the list in order.
        press(screen, R.id.indicator_shuffle);
        // With shuffle off, next from Open Road goes through Dusty Boots and then Back Forty Blues
        // in list order.
        press(screen, R.id.next);
        assertEquals("Dusty Boots", host.audioService.getNowPlayingText());
        press(screen, R.id.next);
        assertEquals("Back Forty Blues", host.audioService.getNowPlayingText());
        // Shuffle goes back on and repeat is set to all before the screen is destroyed, so these
        // are the modes the prefs file must hold.
        press(screen, R.id.indicator_shuffle);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        host.controller.pause().stop().destroy();

        // A new screen builds its playlist with the modes kept in the prefs file.
        Audio622641 next = host.launch(Audio622641.class);
        tap(next, 4);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        Audio622640 screen = host.launch(Audio622640.class);
        tap(screen, 1);
        // One second past the track length completes row 1, and playback moves on to Back Forty
        // Blues.
        host.advance(AppHost.TRACK_MILLIS + 1000);
        assertEquals("Back Forty Blues", host.audioService.getNowPlayingText());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        // Under single repeat the same track starts over when it completes.
        host.advance(AppHost.TRACK_MILLIS + 1000);
        assertEquals("Back Forty Blues", host.audioService.getNowPlayingText());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        // Row 3 is the last row. With repeat off its completion stops the player; with repeat all
        // it wraps to Open Road at row 0 and keeps playing.
        tap(screen, 3);
        host.advance(AppHost.TRACK_MILLIS + 1000);
        assertEquals(AudioService.PlayerState.Stopped, host.audioService.getState());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        tap(screen, 3);
        host.advance(AppHost.TRACK_MILLIS + 1000);
        assertEquals("Open Road", host.audioService.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        Audio622640 screen = host.launch(Audio622640.class);
        tap(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The share text is built from the title now playing.
        assertEquals("Listening to Open Road", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
