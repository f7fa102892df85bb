/*
 * Receives raw JavaScript results as a ValueCallback, drops empty ones and starts one
 * AsyncParsingTask for each remaining value. Subclasses supply onEvent, which the task calls on
 * the main thread for each parsed event. The error hooks default to debug logging and can be
 * overridden.
 */
package de.welsatra.leitstellenspiel.v2;

import android.util.Log;
import android.webkit.ValueCallback;

import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

import java.net.URLDecoder;

public abstract class BridgeEventListener implements ValueCallback<String> {

    public static boolean debug=true;

    @Override
    public void onReceiveValue(String rawString) {
        if(rawString == null)
            return;

        String decodedString = decode(rawString);

        if(decodedString == null)
            return;

        // evaluateJavascript returns JSON-encoded values, so a script yielding the string []
        // arrives quoted as "[]"; that value and an empty one carry no events.
        if (decodedString.isEmpty() || decodedString.equals("\"[]\""))
            return;

        // A script result of null or undefined arrives as the text null.
        if(decodedString.equals("null"))
            return;

        parseJsonAsync(decodedString);
    }

    private void parseJsonAsync(String jsonres) {
        new AsyncParsingTask(this).execute(jsonres);
    }

    public abstract void onEvent(BridgeEvent be);

    public void onInValidJson(String invalidJson) {
        log(invalidJson);
    };
    public void onParsingError(String invalidJson) {
        log(invalidJson);
    };

    public void onDecodingError(String invalidJson) {
        log(invalidJson);
    };


    private static void log(String msg) {
        if(debug)
            Log.d(BridgeEventListener.class.getSimpleName(),msg);
    }

    private void logTime(long startTime, int strlenght) {
        log("BridgeParsingTime: " + (System.currentTimeMillis() - startTime)+" Size: "+strlenght);
    }

    /**
     * Any exception is printed and swallowed, and the method returns whatever jsResult held at
     * that point; null input yields null because length() throws before anything changes.
     */
    public String decode(String jsResult) {
        try {
            // Protect literal '%' and '+' from being altered by URL decoding
            StringBuffer nwStr = new StringBuffer();
            int length=jsResult.length();
            for(int i=0;i<length;i++) {
                char b=jsResult.charAt(i);

                if (b == '%') {
                    nwStr.append("<percentage>");
                } else if (b == '+') {
                    nwStr.append("<plus>");
                } else {
                    nwStr.append(b);
                }
            }
            // Example: a%20b+c becomes a<percentage>20b<plus>c, passes through URLDecoder
            // unchanged, and is restored to a%20b+c.
            jsResult = nwStr.toString();
            jsResult = URLDecoder.decode(jsResult, "utf-8");
            jsResult = jsResult.replaceAll("<percentage>", "%");
            jsResult = jsResult.replaceAll("<plus>", "+");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsResult;
    }
}
