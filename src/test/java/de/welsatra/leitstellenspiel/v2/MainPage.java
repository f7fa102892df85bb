package de.welsatra.leitstellenspiel.v2;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.android.gms.maps.GoogleMap;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test side: starts Main and plays the game page's part. As the WebView's shadow it keeps the
 * scripts and URLs each WebView is given and the bridge's poll callback, which answer() calls with
 * the page's JSON.
 */
@Implements(WebView.class)
public class MainPage extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();
    final List<String> loads = new ArrayList<>();
    private ValueCallback<String> poll;

    static ActivityController<Main> controller;

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        if (script.equals("mobileBridgeRequest();"))
            poll = callback;
        else
            scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected void loadUrl(String url) {
        loads.add(url);
        super.loadUrl(url);
    }

    static Main start(Bundle state) {
        if (ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().destroy();
        controller = Robolectric.buildActivity(Main.class);
        controller = state == null ? controller.setup() : controller.setup(state);
        idle();
        return controller.get();
    }

    static void stop() {
        if (controller != null)
            controller.pause().stop().destroy();
        controller = null;
        EnabledFeatures.sessionId = "";
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** The WebView of the fragment in the container: the game page or the lightbox. */
    static MainPage page(int container) {
        return Shadow.extract(controller.get().getSupportFragmentManager().findFragmentById(container)
                .getView().findViewById(R.id.wvf_webview));
    }

    static MainPage game() {
        return page(R.id.main_webview_fragment_container);
    }

    static GoogleMap map() {
        return ((LeitstellenMapFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.main_map_fragment_container)).getMap();
    }

    WebView view() {
        return (WebView) realView;
    }

    /** The page has loaded; its bridge starts polling. */
    MainPage loaded() {
        WebView view = view();
        getWebViewClient().onPageStarted(view, view.getUrl(), null);
        getWebViewClient().onPageFinished(view, view.getUrl());
        return this;
    }

    /** Answers the bridge's next poll with the page's JSON (JSON-encoded as evaluateJavascript does). */
    MainPage answer(String json) {
        until(() -> poll != null);
        ValueCallback<String> p = poll;
        poll = null;
        p.onReceiveValue(json);
        return this;
    }

    /** Answers with events given as name, params JSON, name, params JSON, ... */
    MainPage events(String... nameParams) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < nameParams.length; i += 2)
            json.append(i > 0 ? "," : "").append("{\"name\":\"").append(nameParams[i])
                    .append("\",\"params\":").append(nameParams[i + 1]).append('}');
        answer(json.append(']').toString());
        settle();
        return this;
    }

    /** Waits until the parsing tasks queued so far have handed their events to Main. */
    static void settle() {
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        try {
            done.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    static void until(BooleanSupplier done) {
        MainLooperWait.until(done::getAsBoolean);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
