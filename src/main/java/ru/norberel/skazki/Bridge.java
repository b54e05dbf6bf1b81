package ru.norberel.skazki;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Single JS bridge, exposed to the page.
 *
 * cmd(json) — fire-and-forget; the command runs on the main thread.
 *
 * state() must never return null: page boot assumes a string. Worst case
 * is "{}".
 */
public class Bridge {

    /**
     * Application context only, so the bridge never holds an activity.
     */
    private final Context ctx;
    private final Handler main = new Handler(Looper.getMainLooper());

    Bridge(Context c) {
        ctx = c.getApplicationContext();
    }

    /**
     * Returns at once; malformed JSON and engine exceptions are swallowed on the main thread, so
     * the page gets no error back.
     */
    @JavascriptInterface
    public void cmd(final String json) {
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Engine.get(ctx).command(new JSONObject(json));
                } catch (Exception ignored) {
                    // Bad command must not take the player down.
                }
            }
        });
    }

    /** Runs on whatever thread WebView calls from; the engine lives on the main one. */
    @JavascriptInterface
    public String state() {
        // Stays "{}" if the main thread does not answer within 300 ms or this thread is
        // interrupted, so state() never returns null.
        final String[] out = {"{}"};
        final CountDownLatch done = new CountDownLatch(1);
        main.post(new Runnable() {
            @Override
            public void run() {
                out[0] = Engine.get(ctx).state();
                done.countDown();
            }
        });
        try {
            done.await(300, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
        return out[0];
    }
}
