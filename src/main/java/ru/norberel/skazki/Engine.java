/*
 * Runs one audio player for the page as a main-thread singleton that owns the current MediaPlayer,
 * a MediaSession, audio focus, a Wi-Fi lock and a headphone-unplug receiver. Page commands,
 * session callbacks and notification buttons all lead into the same open, play, pause, next, prev
 * and seek methods. These change the shared flags (playing, loading, failed, prepared), then call
 * updateSession to push lock-screen state and the notification through PlayerService. open() swaps
 * in a new player, sets its source on that player's own worker thread, and lets onPrepared apply
 * the pending seek and call play(). A 500 ms ticker catches stalled loads, recorded track ends and
 * sleep-timer fades, and saves a checkpoint.
 */
package ru.norberel.skazki;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The whole player, as a singleton.
 *
 * The page drives it through Bridge commands and polls state(). Track list,
 * index, position and timer are kept in SharedPreferences and restored in
 * the constructor, so a restarted process resumes where it stopped.
 */
public final class Engine {

    /**
     * Length of the volume ramp before a minute timer runs out: with 12 s left, tick() sets the
     * volume to 12000 / 30000 = 0.4.
     */
    private static final long FADE_MS = 30_000;
    // A load that never finishes is turned into a failure after this long.
    private static final long LOADING_LIMIT_MS = 25_000;

    /**
     * Actions sent by the notification buttons to PlayerService, which hands them to
     * onServiceAction; action() uses each string's hash as the request code.
     */
    static final String ACTION_TOGGLE = "ru.norberel.skazki.TOGGLE";
    static final String ACTION_NEXT = "ru.norberel.skazki.NEXT";
    static final String ACTION_PREV = "ru.norberel.skazki.PREV";
    static final String CHANNEL = "playback";
    /**
     * Shared by startForeground and notify, so both post and replace the same notification.
     */
    static final int NOTIFICATION_ID = 7;

    private static Engine instance;

    /**
     * Synchronized so that concurrent first calls create a single instance; it keeps only the
     * application context.
     */
    static synchronized Engine get(Context ctx) {
        if (instance == null) {
            instance = new Engine(ctx.getApplicationContext());
        }
        return instance;
    }

    private final Context ctx;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AudioManager am;
    private final SharedPreferences prefs;
    private final MediaSession session;
    private WifiManager.WifiLock wifiLock;

    /**
     * Queue of track objects from the page; the code reads id, audio, loop, skip, end, cover,
     * title and author from each.
     */
    private JSONArray tracks = new JSONArray();
    private int index;
    /**
     * Either "off", "end" (stop after the current track) or a string of digits giving minutes.
     */
    private String timer = "off";

    /**
     * Only this player counts; every listener compares its player with mp, so callbacks from a
     * released one are ignored.
     */
    private MediaPlayer mp;
    /**
     * The single thread that set mp's data source; it also runs that player's release.
     */
    private ExecutorService mpWorker;
    private boolean playing;
    private boolean loading;
    private boolean failed;
    private boolean noisyRegistered;
    private boolean prepared;
    // Position to resume at, applied the moment the track is prepared.
    private long pendingSeek;
    private long lastPos; // last good position while mp is alive
    private long deadline; // sleep timer cutoff, 0 = off
    private long sleepLeft; // what a minute timer had left when playback stopped, 0 = none
    /**
     * Time of the last save; tick() uses it to checkpoint at most every 5 s.
     */
    private long savedAt;

    /**
     * 0 while not loading; the first tick that sees loading stamps it.
     */
    private long loadingSince;
    private Bitmap cover;
    /**
     * Id of the track whose cover is in cover, so each cover is decoded once per track change.
     */
    private String coverId;
    /**
     * Set on a transient focus loss while playing, so that regaining focus resumes playback.
     */
    private boolean resumeOnFocus;
    private AudioFocusRequest focusRequest;

    /** Set by PlayerService while it is alive, so the engine can post the notification. */
    PlayerService service;

    private Engine(Context c) {
        ctx = c;
        am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        prefs = ctx.getSharedPreferences("player2", Context.MODE_PRIVATE);

        wifiLock = ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "skazki");
        // Without reference counting, one release() undoes any number of acquire() calls, and
        // releaseWifi can run at any time.
        wifiLock.setReferenceCounted(false);

        session = new MediaSession(ctx, "skazki");
        session.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onSkipToNext() {
                next();
            }

            @Override
            public void onSkipToPrevious() {
                prev();
            }

            @Override
            public void onSeekTo(long pos) {
                seek(pos);
            }

            @Override
            public void onStop() {
                pause();
            }
        });
        // SINGLE_TOP lets a tap on the lock screen or notification reuse the activity already on
        // top.
        Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        session.setSessionActivity(PendingIntent.getActivity(ctx, 0, open,
                PendingIntent.FLAG_IMMUTABLE));
        session.setActive(true);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Silent, low-importance channel for the playback notification.
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Сказка играет",
                NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);

        // Restoring leaves mp null, so the first play() opens the saved track at the saved
        // position.
        restore();
        // The ticker starts only after restore, so its first run already sees the restored state.
        main.post(ticker);
    }

    // ---- commands from the page ----

    void command(JSONObject c) {
        // An unknown or missing op matches no case and leads only to the save below.
        switch (c.optString("op")) {
            case "load":
                tracks = c.optJSONArray("tracks");
                if (tracks == null) {
                    tracks = new JSONArray();
                }
                // Example: index 5 with 3 tracks gives 2; an empty queue gives 0, current() is
                // null, and open() stops after releasing the old player.
                index = Math.max(0, Math.min(c.optInt("index"), tracks.length() - 1));
                // pos defaults to 0 and play to true, so a plain load starts playing from the
                // start (or the skip point).
                open(c.optInt("pos"), c.optBoolean("play", true));
                break;
            case "play":
                play();
                break;
            case "pause":
                pause();
                break;
            case "toggle":
                if (playing) {
                    pause();
                } else {
                    play();
                }
                break;
            case "next":
                next();
                break;
            case "prev":
                prev();
                break;
            case "seek":
                seek(c.optLong("pos"));
                break;
            case "timer":
                timer = c.optString("timer", "off");
                // A new timer setting drops any time saved from a paused minute timer.
                sleepLeft = 0;
                // A minute timer set while paused gets no deadline here; play() starts it instead.
                deadline = isMinutes() && playing ? System.currentTimeMillis() + minutes() * 60000L : 0;
                if (mp != null) {
                    // Undoes a fade that was already under way.
                    mp.setVolume(1f, 1f);
                }
                updateSession();
                break;
        }
        // Every command, including unknown ones, persists queue, index, position and timer.
        save();
    }

    /** Snapshot of the player for the page, as JSON; hands over the ended ids once. */
    synchronized String state() {
        try {
            JSONObject o = new JSONObject();
            JSONArray q = new JSONArray();
            // State only needs the ids of the queued tracks.
            for (int i = 0; i < tracks.length(); i++) {
                q.put(tracks.getJSONObject(i).optString("id"));
            }
            o.put("queue", q);
            o.put("index", index);
            o.put("id", currentId());
            // Until the player is prepared this is the pending seek, so the page sees a restored
            // position before anything loads.
            o.put("pos", position());
            // 0 until the player is prepared, because duration is unknown before then.
            o.put("dur", prepared && mp != null ? mp.getDuration() : 0);
            o.put("playing", playing);
            o.put("loading", loading);
            o.put("failed", failed);
            o.put("timer", timer);
            // Milliseconds left, clamped at 0 once the deadline passes; while stopped, what was
            // left then; 0 when no timer is running.
            o.put("sleepLeft", deadline > 0 ? Math.max(0, deadline - System.currentTimeMillis()) : sleepLeft);
            // Tracks that reached their end; the page decides what that means.
            JSONArray ended = new JSONArray();
            // The copy is returned and the field is emptied, so each ended id shows up in one
            // snapshot only.
            for (int i = 0; i < this.ended.length(); i++) {
                ended.put(this.ended.get(i));
            }
            while (this.ended.length() > 0) {
                this.ended.remove(0);
            }
            o.put("ended", ended);
            return o.toString();
        } catch (Exception e) {
            // Any JSON error gives the same "{}" that Bridge returns by default.
            return "{}";
        }
    }

    // Ids of tracks that ran to their end since the last poll.
    private final JSONArray ended = new JSONArray();

    private JSONObject current() {
        // optJSONObject gives null for an out-of-range index or an empty queue, and callers treat
        // null as no track.
        return tracks.optJSONObject(index);
    }

    private String currentId() {
        JSONObject t = current();
        return t == null ? null : t.optString("id");
    }

    // ---- transport ----

    private long position() {
        if (mp == null || !prepared) {
            return pendingSeek;
        }
        try {
            return mp.getCurrentPosition();
        } catch (IllegalStateException e) {
            // A player in a state where its position can't be read reports 0.
            return 0;
        }
    }

    private void open(long pos, boolean autoplay) {
        // Releasing first clears mp, so late callbacks from the old player fail their x == mp
        // check.
        release();
        JSONObject t = current();
        if (t == null) {
            return;
        }
        // Playback starts no earlier than the skip point. Example: skip 12.5 s and pos 3000 give
        // 12500. lastPos is set too, so a failure before the first tick resumes from here.
        lastPos = pendingSeek = Math.max(pos, skipMs());
        failed = false;
        // Without autoplay, mp stays null and the next play() opens the track at pendingSeek.
        if (!autoplay) {
            loading = false; // position only — nothing to buffer
            updateSession();
            return;
        }
        loading = true;
        final MediaPlayer p = new MediaPlayer();
        // Each player gets its own single-thread executor, so setDataSource and the later release
        // run in order off the main thread.
        final ExecutorService worker = Executors.newSingleThreadExecutor();
        mp = p;
        mpWorker = worker;
        // Keep the CPU awake while playing.
        p.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK);
        p.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        // MediaPlayer posts its events to the looper of the thread that created it, which is the
        // main thread here, so the listeners share state with the commands.
        p.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer x) {
                if (x != mp) {
                    return;
                }
                prepared = true;
                loading = false;
                if (pendingSeek > 0) {
                    // Applies a restored or requested position before the first start.
                    x.seekTo((int) pendingSeek);
                }
                pendingSeek = 0;
                // play() can still decline if audio focus is refused, leaving the track prepared
                // but paused.
                play();
            }
        });
        p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer x) {
                if (x == mp) {
                    onEnd();
                }
            }
        });
        p.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer x, int what, int extra) {
                if (x == mp) {
                    fail();
                }
                // Returning true means handled, so no OnCompletionListener call follows.
                return true; // handled; no OnCompletionListener call
            }
        });
        p.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer x, int what, int extra) {
                if (x != mp) {
                    return false;
                }
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    // Stalls during playback set loading, which the ticker watches for the 25 s
                    // limit.
                    loading = true;
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    loading = false;
                }
                return false;
            }
        });
        final String audio = t.optString("audio");
        final boolean loop = t.optBoolean("loop");
        // Setting a data source can block; keep it off the main thread.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The prefix check covers both http and https; anything else is a path under
                    // the assets' www folder.
                    if (audio.startsWith("http")) {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("User-Agent",
                                "Mozilla/5.0 (Linux; Android) SkazkiNaNoch");
                        p.setDataSource(ctx, Uri.parse(audio), headers);
                    } else {
                        AssetFileDescriptor fd = ctx.getAssets().openFd("www/" + audio);
                        p.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                        // Closed once setDataSource has taken the descriptor.
                        fd.close();
                    }
                    p.setLooping(loop);
                    // Preparation runs asynchronously; onPrepared arrives back on the main thread.
                    p.prepareAsync();
                } catch (Exception ex) {
                    // Errors are passed to the main thread; the p == mp check drops them if
                    // another track was opened meanwhile.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (p == mp) {
                                fail();
                            }
                        }
                    });
                }
            }
        });
        // Publishes the loading state right away, before preparation finishes.
        updateSession();
    }

    private void releaseWifi() {
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /** Frees the outgoing player on its own worker thread, so the main thread is not blocked. */
    private void release() {
        prepared = false;
        final MediaPlayer p = mp;
        ExecutorService w = mpWorker;
        // The fields are cleared at once, so position() and state() fall back to pendingSeek.
        mp = null;
        mpWorker = null;
        if (p != null && w != null) {
            // Queued behind any pending setDataSource on the same worker, so release waits for it
            // to finish.
            w.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        p.release();
                    } catch (Exception ignored) {
                    }
                }
            });
            // shutdown lets the queued release run and then ends the worker thread.
            w.shutdown();
        }
    }

    private void fail() {
        release();
        failed = true;
        playing = false;
        loading = false;
        // A running minute timer keeps what was left, the same as on pause.
        holdTimer();
        // The next play resumes from the last good position.
        pendingSeek = lastPos;
        releaseWifi();
        save();
        updateSession();
    }

    void play() {
        if (mp == null) {
            // With no player, play opens the current track at pendingSeek; an empty queue does
            // nothing.
            if (current() != null) {
                open(pendingSeek, true);
            }
            return;
        }
        // Before preparation, onPrepared calls play() itself later; refused focus leaves
        // everything as it was.
        if (!prepared || !requestFocus()) {
            return;
        }
        // A minute timer set while paused starts counting here, a stopped one goes on.
        if (isMinutes() && deadline == 0) {
            // Example: timer "20" with nothing left over gives now + 1,200,000 ms; with sleepLeft
            // 90000 it gives now + 90 s.
            deadline = System.currentTimeMillis() + (sleepLeft > 0 ? sleepLeft : minutes() * 60000L);
            sleepLeft = 0;
        }
        // Full volume again after a fade.
        mp.setVolume(1f, 1f);
        mp.start();
        playing = true;
        failed = false;
        // Only streamed tracks take the Wi-Fi lock.
        if (!wifiLock.isHeld() && current() != null && current().optString("audio").startsWith("http")) {
            wifiLock.acquire(); // streamed tracks keep Wi-Fi awake
        }
        // The flag keeps the receiver from being registered twice; pause() unregisters it.
        if (!noisyRegistered) {
            ctx.registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            noisyRegistered = true;
        }
        // Every play starts the foreground service; its onStartCommand moves it to the foreground.
        PlayerService.start(ctx);
        updateSession();
    }

    void pause() {
        // Safe before preparation, and the flags below are cleared either way.
        if (mp != null && prepared && mp.isPlaying()) {
            mp.pause();
        }
        playing = false;
        loading = false;
        holdTimer();
        releaseWifi();
        // Unregistering is guarded, since an exception here would stop the rest of pause.
        if (noisyRegistered) {
            try {
                ctx.unregisterReceiver(noisy);
            } catch (Exception ignored) {
            }
            noisyRegistered = false;
        }
        save();
        updateSession();
    }

    void next() {
        // At the last track next does nothing.
        if (index + 1 < tracks.length()) {
            index++;
            open(0, true);
        }
    }

    void prev() {
        // Example with skip 10 s: at 14 s the previous track opens, at 16 s the track restarts at
        // 10 s; on the first track it always restarts.
        if (position() <= skipMs() + 5000 && index != 0) {
            index--;
            open(0, true);
        } else {
            seek(skipMs());
        }
    }

    void seek(long pos) {
        if (mp != null && prepared) {
            // Negative positions are clamped to 0; without a prepared player the position is kept
            // for onPrepared or the next open.
            mp.seekTo((int) Math.max(0, pos));
        } else {
            pendingSeek = pos;
        }
        updateSession();
    }

    private long skipMs() {
        JSONObject t = current();
        // The skip field is given in seconds: 2.4 becomes 2400 ms; a missing track or field gives
        // 0.
        return t == null ? 0 : Math.round(t.optDouble("skip", 0) * 1000);
    }

    /**
     * A completion well before the track's duration means the stream broke,
     * so it counts as a failure — unless the track's recorded end was reached.
     */
    private void onEnd() {
        JSONObject t = current();
        // Example: end 600 counts as reached from lastPos 599000; lastPos comes from the last
        // tick.
        boolean real = t != null && t.optDouble("end", 0) > 0
                && lastPos >= t.optDouble("end", 0) * 1000 - 1000;
        // Example: duration 1,800,000 and lastPos 900,000 is more than 15 s short, so it is a
        // failure and no id is reported.
        if (!real && mp != null && prepared && mp.getDuration() > 0
                && lastPos < mp.getDuration() - 15000) {
            fail();
            return;
        }
        String id = currentId();
        if (id != null) {
            // Reported to the page by the next state() call.
            ended.put(id);
        }
        // timer=end stops after the current track
        if (!"end".equals(timer) && index + 1 < tracks.length()) {
            index++;
            open(0, true);
            save();
            return;
        }
        playing = false;
        // Reaching the end cancels a running minute timer; sleepLeft is left as it was.
        deadline = 0;
        releaseWifi();
        if (mp != null && prepared) {
            if (mp.isPlaying()) {
                mp.pause();
            }
            // The player stays prepared, rewound to the skip point, so the next play starts from
            // there.
            mp.seekTo((int) skipMs()); // rewind for the next play
        }
        save();
        updateSession();
    }

    // ---- sleep timer ----

    private boolean isMinutes() {
        // Only digits match, so "off" and "end" are not minute timers.
        return timer.matches("\\d+");
    }

    private int minutes() {
        // Called only after isMinutes() is true.
        return Integer.parseInt(timer);
    }

    /** A minute timer counts only while playing; play() goes on from what is left. */
    private void holdTimer() {
        // Example: a deadline 40 s away becomes sleepLeft 40000 and no deadline.
        if (deadline > 0) {
            sleepLeft = Math.max(0, deadline - System.currentTimeMillis());
            deadline = 0;
        }
    }

    /**
     * Reschedules itself every 500 ms on the main handler.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tick();
            main.postDelayed(this, 500);
        }
    };

    private void tick() {
        if (loading) {
            if (loadingSince == 0) {
                loadingSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - loadingSince > LOADING_LIMIT_MS) {
                loadingSince = 0;
                fail();
                return;
            }
        } else {
            loadingSince = 0;
        }
        if (playing && prepared && mp != null) {
            // Refreshes the last good position that fail() and onEnd() rely on.
            lastPos = position();
            JSONObject t = current();
            // A recorded end inside the file gets no completion event; detect it here.
            if (t != null && t.optDouble("end", 0) > 0
                    && lastPos >= t.optDouble("end", 0) * 1000) {
                onEnd();
                return;
            }
        }
        if (deadline > 0 && playing && mp != null) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                deadline = 0;
                // pause() keeps sleepLeft at 0 because deadline is already cleared; the volume is
                // then restored for the next play.
                pause();
                mp.setVolume(1f, 1f);
            } else if (left < FADE_MS) {
                // fade out over the last FADE_MS
                float v = left / (float) FADE_MS;
                // Linear ramp from 1 down toward 0 over the last 30 s.
                mp.setVolume(v, v);
            }
        }
        if (playing && System.currentTimeMillis() - savedAt > 5000) {
            // Keeps the saved position at most about 5 s behind while playing.
            save(); // periodic checkpoint while playing
        }
    }

    // ---- audio focus and headphones ----

    private boolean requestFocus() {
        if (focusRequest == null) {
            // Built once and reused; its listener runs on the main handler like everything else.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                        @Override
                        public void onAudioFocusChange(int change) {
                            onFocus(change);
                        }
                    }, main)
                    .build();
        }
        // When focus is denied play() returns without starting.
        return am.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void onFocus(int change) {
        switch (change) {
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss pauses with no later resume.
                resumeOnFocus = false;
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking is treated as a pause too, matching setWillPauseWhenDucked; playback
                // resumes on regain only if it was playing.
                resumeOnFocus = playing;
                pause();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (resumeOnFocus) {
                    resumeOnFocus = false;
                    play();
                }
                break;
        }
    }

    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(i.getAction())) {
                // Unplugged headphones pause playback instead of switching to the speaker.
                pause();
            }
        }
    };

    // ---- lock screen, notification ----

    private void updateSession() {
        JSONObject t = current();
        long actions = PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY
                | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SEEK_TO
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                | (index + 1 < tracks.length() ? PlaybackState.ACTION_SKIP_TO_NEXT : 0);
        // Position and speed 1 or 0 let the system extrapolate progress between updates.
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(actions)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        position(), playing ? 1f : 0f)
                .build());

        if (t != null) {
            String id = t.optString("id");
            if (!id.equals(coverId)) {
                coverId = id;
                cover = null;
                // cover is decoded once per track
                try (InputStream in = ctx.getAssets().open("www/" + t.optString("cover"))) {
                    cover = BitmapFactory.decodeStream(in);
                } catch (Exception ignored) {
                }
            }
            MediaMetadata.Builder md = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, t.optString("title"))
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, t.optString("author"))
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, "Сказки на ночь")
                    .putLong(MediaMetadata.METADATA_KEY_DURATION,
                            prepared && mp != null ? mp.getDuration() : 0);
            if (cover != null) {
                md.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, cover);
            }
            session.setMetadata(md.build());
        }

        // service is non-null only while PlayerService is alive, so the notification is updated
        // only then.
        if (service != null) {
            service.refresh(playing, notification());
        }
    }

    /** Media-style notification with previous, play/pause and next actions. */
    Notification notification() {
        JSONObject t = current();
        return new Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_moon)
                .setContentTitle(t == null ? "Сказки на ночь" : t.optString("title"))
                .setContentText(t == null ? "" : t.optString("author"))
                .setLargeIcon(cover)
                .setContentIntent(session.getController().getSessionActivity())
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(playing)
                .setShowWhen(false)
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_media_previous, "Назад", action(ACTION_PREV)).build())
                .addAction(new Notification.Action.Builder(
                        playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Пауза" : "Играть", action(ACTION_TOGGLE)).build())
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_media_next, "Дальше", action(ACTION_NEXT)).build())
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2))
                .build();
    }

    private PendingIntent action(String a) {
        Intent i = new Intent(ctx, PlayerService.class).setAction(a);
        // Distinct request codes per action, with FLAG_UPDATE_CURRENT, keep the three
        // PendingIntents apart.
        return PendingIntent.getService(ctx, a.hashCode(), i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    void onServiceAction(String a) {
        // Unknown actions are ignored.
        if (ACTION_TOGGLE.equals(a)) {
            if (playing) pause(); else play();
        } else if (ACTION_NEXT.equals(a)) {
            next();
        } else if (ACTION_PREV.equals(a)) {
            prev();
        }
    }

    boolean isPlaying() {
        return playing;
    }

    // ---- persistence ----

    private void save() {
        savedAt = System.currentTimeMillis();
        prefs.edit()
                .putString("tracks", tracks.toString())
                .putInt("index", index)
                .putLong("pos", position())
                .putString("timer", timer)
                .apply();
    }

    private void restore() {
        try {
            tracks = new JSONArray(prefs.getString("tracks", "[]"));
            // Clamped as in load: a saved index past the end falls back to the last track, an
            // empty queue to 0.
            index = Math.max(0, Math.min(prefs.getInt("index", 0), tracks.length() - 1));
            timer = prefs.getString("timer", "off");
            // lastPos matches pendingSeek, so a failure before the first tick still resumes here.
            lastPos = pendingSeek = prefs.getLong("pos", 0);
        } catch (Exception e) {
            // On a parse error the queue is empty; the timer and position read before the error
            // stay.
            tracks = new JSONArray();
        }
    }
}
