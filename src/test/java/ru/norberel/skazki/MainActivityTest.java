/*
 * Checks that MainActivity loads the player page and exposes a Bridge whose load command starts
 * the first track, and holds two helpers that EngineTest also uses. freshEngine clears the
 * engine's static instance by reflection, and state calls Bridge.state on another thread while
 * idling the main looper, since the answer needs the main thread to run.
 */
package ru.norberel.skazki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Drops the per-process engine, as a new process would; the next use builds it anew. */
    static void freshEngine() throws Exception {
        Field f = Engine.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        freshEngine();
        // The host's part: what each source holds (4 s, prepared at once).
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    /** Bridge.state() as the page calls it: off the main thread, while the main looper runs. */
    static String state(Bridge b) throws Exception {
        // The FutureTask runs on its own thread while this loop keeps idling the main looper with
        // 2 ms sleeps until it finishes; get() then rethrows anything state threw.
        FutureTask<String> f = new FutureTask<>(b::state);
        new Thread(f).start();
        while (!f.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        return f.get();
    }

    @Test
    public void startLoadsPageAndLoadPlaysFirstTrack() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/www/index.html", shadowOf(web).getLastLoadedUrl());
        Bridge bridge = (Bridge) shadowOf(web).getJavascriptInterface("Bridge");

        bridge.cmd("{\"op\":\"load\",\"index\":0,\"tracks\":[{\"id\":\"kolobok\","
                + "\"audio\":\"audio/kolobok.ogg\",\"cover\":\"covers/kolobok.png\"}]}");
        String s = state(bridge);
        // Playback starts only after preparation on a worker, so state is polled up to 500 more
        // times; the last state is passed to assertTrue as the failure message.
        for (int i = 0; i < 500 && !s.contains("\"playing\":true"); i++) {
            s = state(bridge);
        }
        assertTrue(s, s.contains("\"playing\":true"));
        assertTrue(s, s.contains("\"id\":\"kolobok\""));
    }
}
