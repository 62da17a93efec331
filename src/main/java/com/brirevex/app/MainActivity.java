/*
 * The launcher activity: one WebView with JavaScript on and DeviceInfo added as "DeviceInfo". At
 * every start it resolves the saved route through ConfigChain off the UI thread, saves the result
 * and then loads its site URL on the UI thread.
 */
package com.brirevex.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainActivity extends Activity {

    // The route of the first start: placeholders that a release replaces.
    static final String CONFIG_URL = "https://config.example.com/config.txt";
    static final String SITE_URL = "https://www.example.com/";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        final WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Keeps the site's own navigation inside this WebView
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(new DeviceInfo(this), "DeviceInfo");
        setContentView(web);

        final SharedPreferences prefs = getSharedPreferences("route", MODE_PRIVATE);
        final ConfigChain.Route saved = new ConfigChain.Route(
            prefs.getString("config", CONFIG_URL), prefs.getString("site", SITE_URL));
        new Thread(new Runnable() { public void run() {
            final ConfigChain.Route route = ConfigChain.resolve(saved, new HttpReader());
            prefs.edit().putString("config", route.configUrl).putString("site", route.siteUrl).apply();
            runOnUiThread(new Runnable() { public void run() { web.loadUrl(route.siteUrl); } });
        } }).start();
    }
}
