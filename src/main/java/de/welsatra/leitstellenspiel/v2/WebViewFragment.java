/*
 * Hosts a WebView with JavaScript and DOM storage turned on. It shows either the URL passed as an
 * argument or the start page. On each page start, the WebViewClient checks connectivity: when
 * offline it aborts the load and shows an error dialog, otherwise it shows the view or the
 * progress bar. It also pauses the Bridge on every start, and handleLoaded resumes it only when
 * wvHasError is false. wvHasError ties the client callbacks, handleWebViewError and
 * showConnectionError together, and isAlertDialogOpen keeps the error dialog to one at a time.
 * onResume reloads mCurrentUrl each time, onStop blanks the page and stops the bridge timer, and
 * onDestroy tears down the WebView.
 */
package de.welsatra.leitstellenspiel.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

public class WebViewFragment extends Fragment {

    /**
     * Callbacks for the host. onError can fire several times for one load, once from each error
     * path that reaches it.
     */
    public interface WebViewListener {
        void onError();
        void onStartLoading(String url);
        void onFinishLoading(String url);
    }

    private static String ARG_URL = "url";
    /**
     * debug gates log(), debugJS gates logJs(), and debugWebViewConsole gates page console output.
     */
    private static boolean debug = true;
    private static boolean debugJS = false;
    private boolean debugWebViewConsole = false;

    /**
     * The URL reloaded on every onResume and by the error dialog's button. It comes from the
     * arguments, the start page or loadPage.
     */
    private String mCurrentUrl = null;

    private WebView mWebView;
    private Bridge mBridge;
    private WebViewListener mListener;
    /**
     * Kept so that a listener set before onCreateView can be handed to the Bridge once that Bridge
     * exists.
     */
    private ValueCallback mBridgeEventListener;

    private ViewGroup mContainer;
    private ProgressBar mProgressBar;

    /**
     * When true, a starting load hides the WebView behind the progress bar until handleLoaded
     * shows it again.
     */
    private boolean loadingAnimation = false;

    private boolean wvHasError;
    private boolean isAlertDialogOpen;

    public static WebViewFragment newInstance(String url){
        WebViewFragment fragment = new WebViewFragment();

        Bundle bundle = new Bundle();
        bundle.putString(ARG_URL, url);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * The given chrome client replaces the fragment's own.
     */
    public static WebViewFragment newInstance(WebChromeClient webChromeClient, String url){
        WebViewFragment fragment = newInstance(url);
        // This runs before onCreateView, where the field is installed. The replacement does not
        // have the console, alert and confirm handling defined below.
        fragment.mWebChromeClient = webChromeClient;
        return fragment;
    }

    private WebChromeClient mWebChromeClient = new WebChromeClient(){
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (debugWebViewConsole)
                Log.d("WebViewConsole", consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

            // Returning true tells the WebView the alert is handled, and the page's script waits
            // until OK calls confirm(). Because the dialog cannot be cancelled, OK is its only
            // exit.
            if (getContext() != null)
                new AlertDialog.Builder(getContext())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

            if (getContext() != null)
                new AlertDialog.Builder(getContext())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        // Back or a tap outside answers like cancel.
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();

            return true;
        }
    };

    private WebViewClient mWebClient = new WebViewClient() {

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            String status = "";
            boolean mainRequest = true;

            // From M on, the description and the main-frame flag come from the error and the
            // request. Below M, every error counts as main-frame, and the status text is filled in
            // only when the device is offline.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                status = (String) error.getDescription();
                mainRequest = request.isForMainFrame();
            }else{
                if (!isOnline()){
                    status = "No Internet Connection";
                }
            }
            log((mainRequest ? "OnMain: " : "") + "onReceivedError: " + status);

            // Only main-frame failures reach the dialog and the listener. A failed subresource is
            // only logged.
            if (mainRequest) {
                handleWebViewError();
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            String status = "";
            boolean mainRequest = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Gives text such as "404: Not Found".
                status = errorResponse.getStatusCode() + ": " + errorResponse.getReasonPhrase();
                mainRequest = request.isForMainFrame();
            }else{
                if (!isOnline()){
                    status = "No Internet Connection";
                }
            }
            log((mainRequest ? "OnMain: " : "") + "onReceivedHttpError: " + status);

            if (mainRequest) {
                handleWebViewError();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // isOnline() also returns false with no context, so a detached fragment stops every
            // load here, except the blank page that onStop loads, which needs no connection.
            if (!isOnline() && !"about:blank".equals(url)){
                log("onPageStarted: No Internetconnection " + url);
                // The flag stays set until a later page start passes the connectivity check. Until
                // then, handleLoaded keeps the WebView invisible and the bridge paused.
                wvHasError = true;
                mWebView.stopLoading();
                showConnectionError();
                if (mListener != null)
                    mListener.onError();
            }else{
                log("onPageStarted; " + url);
                wvHasError = false;
                if (loadingAnimation) {
                    mWebView.setVisibility(View.INVISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                }else{
                    mWebView.setVisibility(View.VISIBLE);
                }
                if (mListener != null)
                    mListener.onStartLoading(url);
            }
            // The bridge is paused at every page start and resumed only in handleLoaded after a
            // load without errors.
            if (mBridge != null){
                mBridge.pause();
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            log("onPageCommitVisible Url: " + url);
            // Both onPageCommitVisible and onPageFinished call handleLoaded, so content shows as
            // soon as its first frame is visible. The second call repeats the same visibility
            // steps.
            handleLoaded();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            log("onPageFinished Url: " + url);
            handleLoaded();
            if (mListener != null)
                mListener.onFinishLoading(url);
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null){
            mCurrentUrl = args.getString(ARG_URL);
        }

        // With no url argument, the fragment opens the start page, which includes the saved
        // install referrer.
        if (mCurrentUrl == null){
            mCurrentUrl = URLBuilder.GetStartPage(getContext());
        }
    }

    @Override @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainer = (ViewGroup) inflater.inflate(R.layout.fragment_web_view, container, false);

        mProgressBar = mContainer.findViewById(R.id.wvf_progress);
        mProgressBar.setVisibility(View.GONE);

        mWebView = mContainer.findViewById(R.id.wvf_webview);
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setWebViewClient(mWebClient);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(false);

        webSettings.setDomStorageEnabled(true);

        // The Bridge gets the WebView and the request script resource. The main domain and any
        // listener stored earlier are passed to it right away.
        mBridge = new Bridge(mWebView, getString(R.string.js_mobile_bridge_request));
        mBridge.setMainDomain(getString(R.string.url_main));
        mBridge.setBridgeListener(mBridgeEventListener);

        return mContainer;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        log("onLowMemory");
        if (mWebView != null) {
            mWebView.clearHistory();
            mWebView.clearCache(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mBridge != null){
            // The timer is restarted and the bridge is then paused, so it stays idle until the
            // reload below reaches handleLoaded.
            mBridge.restartTimer();
            mBridge.pause();
        }
        if (mWebView != null)
            mWebView.onResume();
        // The reload is needed on every resume because onStop replaced the page with about:blank.
        reloadPage();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null)
            mWebView.onPause();
    }

    @Override
    public void onStop() {
        mBridge.stopTimer();
        if (mWebView != null)
            mWebView.loadUrl("about:blank");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (mWebView != null){
            // The WebView is detached from its parent before destroy(). Setting it to null
            // afterwards makes loadPage, executeJs and handleLoaded skip it.
            mContainer.removeView(mWebView);
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    public void loadPage(String url){
        // The URL is stored even when there is no WebView, so the next onResume loads it.
        mCurrentUrl = url;
        if (mWebView != null) {
            mWebView.loadUrl(mCurrentUrl);
        }else{
            Context context = getContext();
            if (context != null)
                Toast.makeText(context, "Fehler beim Laden des WebViews", Toast.LENGTH_LONG).show();
        }
    }

    public void reloadPage(){
        loadPage(mCurrentUrl);
    }

    public void executeJs(String script){
        if (mWebView != null){
            logJs("executeJs: " + script);
            // evaluateJavascript runs asynchronously. The callback receives the script's result as
            // a JSON string and only logs it.
            mWebView.evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    logJs("executeJsCallback: " + s);
                }
            });
        }
    }

    public void setBridgeEventListener(ValueCallback bridgeEventListener) {
        mBridgeEventListener = bridgeEventListener;
        if (mBridge != null)
            mBridge.setBridgeListener(mBridgeEventListener);
    }

    public void setWebViewListener(WebViewListener listener){
        mListener = listener;
    }

    private  void handleWebViewError(){
        // When onPageStarted has already flagged the error and shown the dialog, no second dialog
        // is opened. The listener is still told each time.
        if (!wvHasError)
            showConnectionError();

        if (mListener != null) {
            mListener.onError();
        }
    }

    private void handleLoaded(){
        if (!wvHasError && mBridge != null)
            mBridge.resume();

        if (mWebView != null) {
            if (wvHasError){
                mWebView.setVisibility(View.INVISIBLE);
            }else{
                mWebView.setVisibility(View.VISIBLE);
            }
            // The progress bar is hidden after every load, whatever the error state.
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private void showConnectionError(){
        log("showConnectionError");
        wvHasError = true;
        Context context = getContext();

        if (context == null)
            return;

        // The flag is cleared in onDismiss, so a new dialog can appear only after the open one has
        // closed.
        if (isAlertDialogOpen)
            return;

        try {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.connection_error_dialog_title)
                    .setMessage(R.string.connection_error_dialog_msg)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // reloadPage runs while the flag is still true, so an offline reload
                            // does not stack a second dialog. dismiss() then clears the flag.
                            reloadPage();
                            dialog.dismiss();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            isAlertDialogOpen = false;
                        }
                    })
                    .setIcon(R.drawable.ic_alert_red)
                    .show();

            // The flag is set only after show() returns. If show() throws, the catch block keeps
            // it false.
            isAlertDialogOpen = true;
        }catch(Exception e){
            isAlertDialogOpen = false;
            log("Error at showing Dialog");
            e.printStackTrace();
        }

    }

    public void setLoadingAnimation(boolean loadingAnimation) {
        this.loadingAnimation = loadingAnimation;
    }

    private boolean isOnline() {
        Context context = getContext();
        if (context == null)
            return false;

        ConnectivityManager cm =
                (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting already counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private void log(String msg) {
        if (debug)
            Log.d("WebView", msg);
    }

    private void logJs(String msg) {
        if (debugJS)
            Log.d("WebView", msg);
    }
}
