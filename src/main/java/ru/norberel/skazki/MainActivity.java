package ru.norberel.skazki;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** The app's one screen: the player page in a WebView, driving the engine through Bridge. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(this), "Bridge");
        setContentView(web);
        web.loadUrl("file:///android_asset/www/index.html");
    }
}
