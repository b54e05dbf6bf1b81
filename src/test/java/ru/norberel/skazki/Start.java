package ru.norberel.skazki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on Robolectric, the Android host here: the launcher intent that the manifest
 * declares opens its activity, as Android does. Not a test: run it by name (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Started " + launch.getComponent().getClassName() + " showing "
                + shadowOf(web).getLastLoadedUrl());
        Bridge bridge = (Bridge) shadowOf(web).getJavascriptInterface("Bridge");
        // Asked again while the first use still builds the engine, as the page's polling does.
        String state = "{}";
        for (int i = 0; i < 20 && state.equals("{}"); i++) {
            state = MainActivityTest.state(bridge);
        }
        System.out.println("Bridge.state(): " + state);
    }
}
