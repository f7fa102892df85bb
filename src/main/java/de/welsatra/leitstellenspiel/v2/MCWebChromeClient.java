/*
 * Shows the page's alert and confirm dialogs natively. Each handler returns true, which tells the
 * WebView that the app shows the dialog, so the page waits until the JsResult is confirmed or
 * cancelled; every way of closing a dialog must therefore answer it.
 */
package de.welsatra.leitstellenspiel.v2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows the page's JavaScript alerts and confirmations as dialogs. Without an activity, which is
 * the case when it is made before its fragment is attached, the WebView's context shows them.
 */
public class MCWebChromeClient extends WebChromeClient {

    /**
     * May be null.
     */
    private final Activity mActivity;

    public MCWebChromeClient(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // Not cancelable, so OK is the only way to close the alert, and it always answers the
        // page.
        dialog(view, message, result).setCancelable(false).show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // OK confirms, Cancel, Back or a tap outside cancel, so the page's confirm returns false
        // for the last three.
        dialog(view, message, result)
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
                .show();
        return true;
    }

    private AlertDialog.Builder dialog(WebView view, String message, final JsResult result) {
        // Falls back to the WebView's context when no activity was given.
        Context context = mActivity != null ? mActivity : view.getContext();
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
    }
}
