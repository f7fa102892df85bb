/*
 * Polls a WebView by running a JavaScript snippet at a fixed period and passing each result to a
 * listener. A java.util.Timer ticks on its own thread and posts an empty message to mHandler,
 * which runs on the looper of the thread that created the Bridge. There, checks on the WebView,
 * the domain, the pause flag and the busy flag decide whether to call evaluateJavascript.
 * mJavaScriptCallback forwards the result and clears isWorking, so at most one evaluation is in
 * flight and ticks during it are dropped.
 */
package de.welsatra.leitstellenspiel.v2;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

class Bridge {
    private static boolean debug = true;

    private ValueCallback mBridgeListener;
    private final String mJsFunction;
    /**
     * Held weakly so the Bridge does not keep the WebView alive; once it is collected, each tick
     * only logs.
     */
    private WeakReference<WebView> mWebView;
    private Timer mTimer;
    private String mainDomain=null;
    private boolean isPause=false;
    private boolean isWorking=false;

    public Bridge(WebView webView, String jsFunction) {
        setWebView(webView);
        mJsFunction=jsFunction;
    }

    public void setWebView(WebView webView) {
        mWebView=new WeakReference<WebView>(webView);
    }

    public void restartTimer() {
        restartTimer(200);
    }

    /**
     * The initial delay is 0, so the first poll fires at once; with the default of 200 ms, later
     * ticks follow every 200 ms.
     */
    public void restartTimer(long ms) {
        if(mTimer==null)
            mTimer=new Timer();

        isPause=false;
        mTimer.scheduleAtFixedRate(new JsBridgeCall(), 0, ms);
        log("Start");
    }


    public void stopTimer() {
        if(mTimer!=null) {
            mTimer.cancel();
            // Nulled because a cancelled Timer cannot be scheduled again; the next restartTimer
            // creates a fresh one.
            mTimer=null;
            log("Stop");
        } else
            log("Is already stoped");
    }

    public void setBridgeListener(ValueCallback bridgeListener) {
        mBridgeListener=bridgeListener;
    }

    class JsBridgeCall extends TimerTask {
        @Override
        public void run() {
             mHandler.obtainMessage().sendToTarget();
        }
    }

    //Handler for the Main Thread
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            WebView webView=mWebView.get();
            if(webView!=null) {
                String url=webView.getUrl();
                if(isValidDomain(url)) {
                    // Pausing only suppresses evaluation; the timer keeps ticking until stopTimer.
                    if(!isPause) {
                        if (!isWorking) {
                            isWorking = true;
                            webView.evaluateJavascript(mJsFunction, mJavaScriptCallback);
                        } else
                            log("Skip a call");
                    }
                } else
                    log("Wrong Domain");
            } else
                log("NoWebView");
        }
    };

    /*
     * After the JS function has run call this
     */
    private ValueCallback<String> mJavaScriptCallback = new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String value) {
            if(mBridgeListener!=null) {
                mBridgeListener.onReceiveValue(value);
            }
            // isWorking is cleared only here, so every tick is skipped until the WebView delivers
            // the result of the previous call.
            isWorking=false;
        }
    };

    public void pause() {
        log("pause");
        isPause=true;
    }

    public void resume() {
        log("resume");
        isPause=false;
    }

    /**
     * A null URL is rejected. With no main domain set, any non-null URL passes; otherwise the
     * domain must appear anywhere in the URL as a substring, path included.
     */
    private boolean isValidDomain(String url) {
        if(url!=null) {
            if(mainDomain!=null) {
                return (url.contains(mainDomain));
            }
            return true;
        }
        return false;
    }

    private static void log(String msg) {
        if(debug)
            Log.d(Bridge.class.getSimpleName(),msg);
    }

    public void setMainDomain(String domain) {
        mainDomain=domain;
    }
}
