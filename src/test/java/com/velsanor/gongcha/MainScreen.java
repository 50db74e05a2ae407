/*
 * Builds and resumes MainActivity, then exposes its WebView, the Page shadow behind it and the
 * object the fragment registered under the name App. The shadow never fetches pages, so tests call
 * the fragment's WebViewClient callbacks themselves, as finishLoading does.
 */
package com.velsanor.gongcha;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.velsanor.gongcha.web.JavaScriptInterface;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * MainActivity as the app starts it. The tests play the page engine through the WebView's
 * clients and the bridge that Robolectric hands out.
 */
class MainScreen {

    /**
     * Robolectric's WebView, run as a page engine would: a javascript: URL runs a script, kept in
     * order, and leaves the page where it is; any other URL is a new page in the history.
     */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // e.g. "javascript:onShakePhone();" is stored as "onShakePhone();" and getUrl keeps
            // its old value.
            if (url.startsWith("javascript:")) {
                scripts.add(url.substring("javascript:".length()));
            } else {
                pushEntryToHistory(url);
            }
        }
    }

    /**
     * The page engine's reading of a file chooser's result, which Robolectric lacks: the picked
     * file, or none.
     */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooser {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // A cancelled result, a null intent or an intent without data all give null, the same
            // as no pick.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    final Page page;
    final JavaScriptInterface app;

    MainScreen(Intent intent) {
        // setup runs create, start, resume and visible, so the fragment's view and bridge exist
        // when the fields below are read.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webView);
        // Yields a Page only when the test class lists MainScreen.Page in its shadows config, as
        // every test class here that uses MainScreen does.
        page = Shadow.extract(web);
        app = (JavaScriptInterface) page.getJavascriptInterface("App");
    }

    MainScreen() {
        this(null);
    }

    void finishLoading(String url) {
        page.getWebViewClient().onPageFinished(web, url);
    }

    void homeLoaded() {
        finishLoading("https://app.example");
    }
}
