/*
 * Drives the player engine through Bridge with JSON commands as the page sends them, and through
 * the notification actions, media session callbacks, audio focus and the noisy broadcast, then
 * checks the JSON that Bridge.state() returns. Robolectric's ShadowMediaPlayer plays nothing:
 * setUp makes each new player report the current duration and delay fields and records its shadow,
 * so last() is the newest player. Time moves only when pass() advances the main looper, and
 * settle() waits for the newest player's worker to prepare before any check. Each test first drops
 * the engine instance, so its first use builds it from what was saved.
 */
package ru.norberel.skazki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** One test a job of the player, driven as the page, the notification and the lock screen do. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ru.norberel.skazki") // Engine's clock follows Robolectric's
public class EngineTest {

    /**
     * Track fixtures: A has a cover and no skip, so it starts at 0; B's "skip" of 1 second becomes
     * a start position of 1000 ms.
     */
    static final String A = "{\"id\":\"kolobok\",\"title\":\"Колобок\",\"audio\":\"audio/kolobok.ogg\","
            + "\"cover\":\"covers/kolobok.png\"}";
    static final String B = "{\"id\":\"repka\",\"title\":\"Репка\",\"audio\":\"audio/repka.ogg\",\"skip\":1}";
    /**
     * WEB points at a remote URL, and its "skip" of 2.5 gives 2500 ms, which tests read back as
     * pos, so fractional seconds are kept.
     */
    static final String WEB = "{\"id\":\"web\",\"audio\":\"https://localhost/web.mp3\",\"skip\":2.5}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Bridge bridge = new Bridge(app);
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Read by the media info provider each time a player gets a source, so a test must set it
     * before the command that loads; 60 s unless changed.
     */
    private int duration = 60_000;
    /**
     * Preparation delay in ms for players given a source after it is set; 0 unless a test changes
     * it.
     */
    private int delay;

    @Before
    public void setUp() throws Exception {
        MainActivityTest.freshEngine();
        // The lambda reads the fields when a source is set, not at setUp, which lets a test change
        // duration and delay per case.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(duration, delay));
        // Shadows are appended in creation order; a reload makes a new player, so players.get(0)
        // is the replaced one and last() the current one.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
    }

    // ---- jobs ----

    @Test
    public void loadPlaysChosenTrackFromItsSkipPoint() throws Exception {
        // Index 1 picks WEB, and playback starts at its 2.5 s skip point, so pos is 2500 rather
        // than 0.
        cmd(load(1, A, WEB));
        JSONObject s = state();
        assertEquals("web", s.getString("id"));
        assertTrue(s.getBoolean("playing"));
        assertEquals(2500, s.getLong("pos"));
    }

    @Test
    public void playPauseAndToggle() throws Exception {
        cmd(load(0, A));
        cmd("{\"op\":\"pause\"}");
        long at = state().getLong("pos");
        // Two seconds on the clock must not move the position of a paused track.
        pass(2000);
        assertFalse(playing());
        assertEquals(at, state().getLong("pos"));
        cmd("{\"op\":\"play\"}");
        assertTrue(playing());
        cmd("{\"op\":\"toggle\"}");
        assertFalse(playing());
        cmd("{\"op\":\"toggle\"}");
        assertTrue(playing());
        // Checks the shadow itself, not only the engine's report, so the toggled state has reached
        // the MediaPlayer.
        assertTrue(last().isReallyPlaying());
    }

    @Test
    public void prevGoesBackEarlyAndRestartsLater() throws Exception {
        cmd(load(0, A, B));
        cmd("{\"op\":\"next\"}");
        assertEquals("repka", state().getString("id"));
        // Position is now 1000 + 4500 = 5500 ms, and prev at this point returns to the previous
        // track.
        pass(4500); // 4.5 s past its 1 s skip point
        cmd("{\"op\":\"prev\"}");
        assertEquals("kolobok", state().getString("id"));
        cmd("{\"op\":\"next\"}");
        // Now 1000 + 5500 = 6500 ms, and prev instead restarts repka at its 1000 ms skip point, so
        // the cutoff lies between these two positions.
        pass(5500); // 5.5 s past it
        cmd("{\"op\":\"prev\"}");
        JSONObject s = state();
        assertEquals("repka", s.getString("id"));
        assertEquals(1000, s.getLong("pos"));
    }

    @Test
    public void seekBeforeAndAfterPreparation() throws Exception {
        // With a 1 s preparation delay the seek below lands while the player still loads; the
        // engine reports the requested 5000 and keeps it once prepared.
        delay = 1000;
        cmd(load(0, A));
        cmd("{\"op\":\"seek\",\"pos\":5000}");
        JSONObject s = state();
        assertTrue(s.getBoolean("loading"));
        assertEquals(5000, s.getLong("pos"));
        pass(1000);
        s = state();
        assertTrue(s.getBoolean("playing"));
        assertEquals(5000, s.getLong("pos"));
        // After preparation a seek shows in pos at once.
        cmd("{\"op\":\"seek\",\"pos\":20000}");
        assertEquals(20000, state().getLong("pos"));
    }

    @Test
    public void sleepTimerCountsDownFadesAndPauses() throws Exception {
        duration = 3_600_000;
        cmd(load(0, A));
        // Timer values are strings of minutes: "10" gives 600_000 ms.
        cmd("{\"op\":\"timer\",\"timer\":\"10\"}");
        assertEquals(600_000, state().getLong("sleepLeft"));
        pass(585_000);
        assertEquals(15_000, state().getLong("sleepLeft"));
        // With 15 s left the volume is already down to about half.
        assertEquals(0.5f, last().getLeftVolume(), 0.02f);
        pass(15_500);
        assertFalse(playing());
        // Once the timer has paused playback, the volume is back at full for the next play.
        assertEquals(1f, last().getLeftVolume(), 0f);

        cmd("{\"op\":\"play\"}");
        cmd("{\"op\":\"timer\",\"timer\":\"1\"}");
        pass(20_000);
        cmd("{\"op\":\"pause\"}"); // the timer counts only while playing
        pass(120_000);
        // 60_000 − 20_000 played = 40_000; the two minutes while paused did not count.
        assertEquals(40_000, state().getLong("sleepLeft"));
        cmd("{\"op\":\"play\"}");
        last().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0); // nor after a failure
        pass(120_000);
        cmd("{\"op\":\"play\"}");
        pass(1000);
        assertTrue(playing());
        // The failure stopped the count, and only the 1 s after the new play counts: 40_000 −
        // 1000.
        assertEquals(39_000, state().getLong("sleepLeft"));
        cmd("{\"op\":\"timer\",\"timer\":\"off\"}");
        assertEquals(0, state().getLong("sleepLeft"));
        // Far past the old 40 s, with the timer off and a one-hour track, playback continues.
        pass(700_000);
        assertTrue(playing());
    }

    @Test
    public void stateHandsOverEndedOnceAndNeverFails() throws Exception {
        duration = 4000;
        cmd(load(0, A));
        // A 4000 ms track and 4500 ms on the clock, so it has completed.
        pass(4500);
        assertEquals("[\"kolobok\"]", state().getJSONArray("ended").toString());
        // A second read gives an empty list: each ended id is handed to one state() call only.
        assertEquals("[]", state().getJSONArray("ended").toString());
        // Asked on the main thread, which cannot answer while it waits.
        assertEquals("{}", bridge.state());
        // Malformed JSON is dropped without changing the loaded track.
        bridge.cmd("{oops");
        idle();
        assertEquals("kolobok", state().getString("id"));
    }

    @Test
    public void completionMovesOnAndLastTrackStopsAtSkipPoint() throws Exception {
        duration = 4000;
        cmd(load(0, A, B));
        // A ends at 4000 ms and playback moves on to B.
        pass(4500);
        assertEquals("repka", state().getString("id"));
        assertTrue(playing());
        // B starts at 1000, so its 4000 ms file ends 3000 ms later; with no track after it,
        // playback stops and rewinds to its skip point.
        pass(3500);
        JSONObject s = state();
        assertEquals("repka", s.getString("id"));
        assertFalse(s.getBoolean("playing"));
        assertEquals(1000, s.getLong("pos"));
    }

    @Test
    public void notificationKeepsServiceForegroundAndItsActionsWork() throws Exception {
        cmd(load(0, A, B));
        // Starting playback starts PlayerService; the test builds the service from that same
        // intent.
        Intent started = shadowOf(app).getNextStartedService(); // by play()
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        ServiceController<PlayerService> sc = Robolectric.buildService(PlayerService.class, started)
                .create().startCommand(0, 1);
        PlayerService service = sc.get();
        // Foreground notification id 7, with previous, pause and next actions in that order.
        assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Назад", n.actions[0].title);
        assertEquals("Пауза", n.actions[1].title);
        assertEquals("Дальше", n.actions[2].title);

        // Fires the next action's saved intent into the running service.
        deliver(sc, n.actions[2]);
        assertEquals("repka", state().getString("id"));
        // The notification title follows the new track.
        assertEquals("Репка", shadowOf(service).getLastForegroundNotification().extras
                .getString(Notification.EXTRA_TITLE));
        deliver(sc, n.actions[0]);
        assertEquals("kolobok", state().getString("id"));
        // Removing the task while playing keeps the service running.
        service.onTaskRemoved(null);
        assertFalse(shadowOf(service).isStoppedBySelf());

        deliver(sc, n.actions[1]);
        assertFalse(playing());
        // Pausing leaves the foreground state but keeps notification 7 posted, its middle action
        // now the play one.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("Играть", shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(7).actions[1].title);
        service.onTaskRemoved(null);
        // Once paused, removing the task stops the service.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void mediaSessionCallbacksDriveThePlayer() throws Exception {
        cmd(load(0, A, B));
        // Reaches private fields by reflection: the engine's session, then the callback held
        // inside the session's own mCallback field.
        MediaSession session = (MediaSession) field(Engine.get(app), "session");
        MediaSession.Callback cb = (MediaSession.Callback) field(field(session, "mCallback"), "mCallback");
        // Skip-to-next is offered while a later track exists and withdrawn on the last one.
        assertTrue(canSkipToNext(session));
        cb.onPause();
        assertFalse(playing());
        cb.onPlay();
        assertTrue(playing());
        cb.onSkipToNext();
        // A skip loads a new player, so the test waits for it to prepare.
        settle();
        assertEquals("repka", state().getString("id"));
        assertFalse(canSkipToNext(session));
        cb.onSeekTo(3000);
        assertEquals(3000, state().getLong("pos"));
        cb.onSkipToPrevious();
        settle();
        assertEquals("kolobok", state().getString("id"));
        cb.onStop();
        assertFalse(playing());
    }

    @Test
    public void newProcessRestoresQueueIndexPositionAndTimer() throws Exception {
        cmd(load(1, A, B));
        cmd("{\"op\":\"seek\",\"pos\":3000}");
        cmd("{\"op\":\"timer\",\"timer\":\"20\"}");
        cmd("{\"op\":\"pause\"}");
        // Drops the engine as a new process would; the next state() builds it from what the
        // earlier commands saved.
        MainActivityTest.freshEngine();
        JSONObject s = state();
        assertEquals("[\"kolobok\",\"repka\"]", s.getJSONArray("queue").toString());
        assertEquals("repka", s.getString("id"));
        assertEquals(3000, s.getLong("pos"));
        // The timer setting comes back as the string it was set with.
        assertEquals("20", s.getString("timer"));
        cmd("{\"op\":\"play\"}");
        assertTrue(playing());
        // Play after the restore continues from the saved 3000 ms.
        assertEquals(3000, state().getLong("pos"));
    }

    @Test
    public void focusLossDeniedFocusAndUnpluggingPause() throws Exception {
        cmd(load(0, A));
        AudioManager am = app.getSystemService(AudioManager.class);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(playing());
        // A transient loss pauses and a later gain resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // A permanent loss after the transient one cancels the resume, so the gain leaves playback
        // paused.
        assertFalse(playing());

        // A denied focus request makes play a no-op.
        shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        cmd("{\"op\":\"play\"}");
        assertFalse(playing());
        shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        cmd("{\"op\":\"play\"}");
        assertTrue(playing());
        // The broadcast reaches its receiver through the main looper, hence the idle before the
        // check.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(playing());
    }

    // ---- the rules they rest on ----

    @Test
    public void loadClampsIndexAndWithoutPlayOnlyPositions() throws Exception {
        // Index 5 of two tracks is clamped to the last, and play false only positions at WEB's
        // 2500 ms skip point, creating no MediaPlayer.
        cmd("{\"op\":\"load\",\"index\":5,\"play\":false,\"tracks\":[" + A + "," + WEB + "]}");
        JSONObject s = state();
        assertEquals("web", s.getString("id"));
        assertFalse(s.getBoolean("playing"));
        assertEquals(2500, s.getLong("pos"));
        assertTrue(players.isEmpty());
        // On the last track, next stays where it is.
        cmd("{\"op\":\"next\"}");
        assertEquals("web", state().getString("id"));
        cmd("{\"op\":\"play\"}");
        assertTrue(playing());
        assertEquals(2500, state().getLong("pos"));
    }

    @Test
    public void corruptSavedQueueStartsEmpty() throws Exception {
        // Writes unparseable JSON under the saved "tracks" key before the engine is first built.
        app.getSharedPreferences("player2", 0).edit().putString("tracks", "{oops").commit();
        JSONObject s = state();
        assertEquals("[]", s.getJSONArray("queue").toString());
        assertFalse(s.has("id"));
    }

    @Test
    public void timerWaitsForPlayChangeUndoesFadeAndEndStopsAfterTrack() throws Exception {
        cmd("{\"op\":\"load\",\"index\":0,\"play\":false,\"tracks\":[" + A + "," + B + "]}");
        cmd("{\"op\":\"timer\",\"timer\":\"1\"}");
        // A timer set while not playing does not count down; it shows 0 until play.
        assertEquals(0, state().getLong("sleepLeft"));
        cmd("{\"op\":\"play\"}");
        assertEquals(60_000, state().getLong("sleepLeft"));
        pass(45_000);
        // 15 s left of 60_000 and the volume at about half, as in the other timer test.
        assertEquals(0.5f, last().getLeftVolume(), 0.02f);
        // "end" replaces the countdown with a stop after the current track and restores full
        // volume.
        cmd("{\"op\":\"timer\",\"timer\":\"end\"}");
        assertEquals(1f, last().getLeftVolume(), 0f);
        // 45_000 + 16_000 = 61_000 passes the 60_000 track end; playback stops on kolobok instead
        // of moving to repka, and not as a failure.
        pass(16_000);
        JSONObject s = state();
        assertEquals("kolobok", s.getString("id"));
        assertFalse(s.getBoolean("playing"));
        assertFalse(s.getBoolean("failed"));
    }

    @Test
    public void recordedEndFinishesTrackByCompletionOrTick() throws Exception {
        // Each track's "end" is in seconds, 20 and 2, both far short of the 60 s files.
        cmd(load(0, "{\"id\":\"x\",\"audio\":\"audio/repka.ogg\",\"end\":20}",
                "{\"id\":\"y\",\"audio\":\"audio/teremok.ogg\",\"end\":2}"));
        pass(19_500);
        // A completion at 19_500 ms, within 1 s of the 20 s end, counts as a normal end.
        last().invokeCompletionListener(); // 40 s short of the file, but within 1 s of its end
        settle();
        JSONObject s = state();
        assertEquals("y", s.getString("id"));
        assertFalse(s.getBoolean("failed"));
        assertEquals("[\"x\"]", s.getJSONArray("ended").toString());
        // 2500 ms passes y's 2 s end with no completion from the player; the engine's own tick
        // ends it, and as the last track it stops.
        pass(2500); // no completion comes: the tick sees the end
        s = state();
        assertFalse(s.getBoolean("playing"));
        assertEquals("[\"y\"]", s.getJSONArray("ended").toString());
    }

    @Test
    public void failuresLeaveFailedAndPlayResumesFromLastGoodPosition() throws Exception {
        cmd(load(0, A));
        cmd(load(0, A));
        // An error from the first, replaced player must not mark the current one failed.
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(state().getBoolean("failed")); // a replaced player is not heard

        pass(20_000);
        // A completion 40 s before the file's duration counts as a failure, not an end.
        last().invokeCompletionListener(); // 40 s short of the duration
        JSONObject s = state();
        assertTrue(s.getBoolean("failed"));
        assertFalse(s.getBoolean("playing"));
        cmd("{\"op\":\"play\"}");
        s = state();
        assertTrue(s.getBoolean("playing"));
        assertFalse(s.getBoolean("failed"));
        // Play after a failure resumes from the last good position, 20_000, not from the start.
        assertEquals(20_000, s.getLong("pos"));

        last().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(state().getBoolean("failed"));

        // A 30 s preparation: after 25 s it still loads, and by 26 s the engine has given up and
        // reports failure.
        delay = 30_000;
        cmd("{\"op\":\"play\"}");
        pass(25_000);
        assertTrue(state().getBoolean("loading"));
        pass(1000);
        assertTrue(state().getBoolean("failed"));

        // Makes setting the WEB URL throw IOException, so the load fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://localhost/web.mp3"), new IOException());
        cmd(load(0, WEB));
        assertTrue(state().getBoolean("failed"));
    }

    // ---- helpers ----

    static String load(int index, String... tracks) {
        // Builds a load command with no "play" key; the first test shows such a load starts
        // playing.
        return "{\"op\":\"load\",\"index\":" + index + ",\"tracks\":[" + String.join(",", tracks) + "]}";
    }

    /** Sends a command as the page does, then lets the main thread and the player's worker run. */
    private void cmd(String json) throws Exception {
        bridge.cmd(json);
        settle();
    }

    /** Runs the main thread until the newest player's worker has set its source and prepared. */
    private void settle() throws Exception {
        // The worker sets the source and prepares off the main thread; this polls up to 2000 times
        // with 2 ms sleeps, about 4 s, while the newest player is still IDLE or INITIALIZED,
        // idling the looper between sleeps.
        idle();
        for (int i = 0; i < 2000 && !players.isEmpty()
                && (last().getState() == ShadowMediaPlayer.State.IDLE
                || last().getState() == ShadowMediaPlayer.State.INITIALIZED); i++) {
            Thread.sleep(2);
            idle();
        }
        idle();
    }

    private void pass(long ms) throws Exception {
        // Advances the main looper's clock so that delayed work posted up to that time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject state() throws Exception {
        // Reads state off the main thread, since a call on it returns "{}".
        return new JSONObject(MainActivityTest.state(bridge));
    }

    private boolean playing() throws Exception {
        return state().getBoolean("playing");
    }

    private ShadowMediaPlayer last() {
        return players.get(players.size() - 1);
    }

    private void deliver(ServiceController<PlayerService> sc, Notification.Action a) throws Exception {
        // Sends the action's saved intent as a further start command, startId 2, as a tap on it
        // would.
        sc.withIntent(shadowOf(a.actionIntent).getSavedIntent()).startCommand(0, 2);
        settle();
    }

    private static boolean canSkipToNext(MediaSession session) throws Exception {
        PlaybackState ps = (PlaybackState) field(session, "mPlaybackState");
        // Reads the last PlaybackState the session was given and tests its skip-to-next action
        // bit.
        return (ps.getActions() & PlaybackState.ACTION_SKIP_TO_NEXT) != 0;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on the exact runtime class, not inherited
        // ones, so each name must belong to that class.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
