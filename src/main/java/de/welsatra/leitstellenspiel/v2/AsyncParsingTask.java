/*
 * Parses one JSON string off the main thread into BridgeEvent objects and hands each one to a
 * BridgeEventListener on the main thread. doInBackground parses the text and unwraps one level of
 * JSON string. It treats the result as an array and turns each entry into an event through
 * BridgeEvent.extractEvent. publishProgress moves each event to onProgressUpdate, which calls the
 * listener's onEvent. Failures go to onParsingError or onInValidJson instead.
 */
package de.welsatra.leitstellenspiel.v2;

import android.os.AsyncTask;
import android.util.Log;

import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

class AsyncParsingTask extends AsyncTask<String, BridgeEvent, Void> {
    public static final boolean debug = false;

    JSONParser mParser;
    BridgeEventListener mEvents;

    public AsyncParsingTask(BridgeEventListener events) {
        super();
        this.mEvents = events;
        mParser = new JSONParser();
    }
 
    @Override
    protected Void doInBackground(String... params) {
        // Only the first argument is read, so execute must be given at least one string.
        String jsonString = params[0];
        // Stamped into every event of this batch as EventStartTimer, and also used for the timing
        // log.
        long startTime=System.currentTimeMillis();

        JSONArray jsonObjects = null;

        try {
            Object parsed=mParser.parse(jsonString);
            if(parsed!=null) {
                // The result may be a JSON string that itself contains the array
                if(parsed instanceof String) {
                    // Example: the text "\"[{...}]\"" first parses to the Java string [{...}], and
                    // this second parse turns that into the array.
                    parsed=mParser.parse((String)parsed);
                }
                jsonObjects=(JSONArray) parsed;
            }
        } catch (ParseException | ClassCastException e) {
            // A result that is no JSON array counts as a parse error too.
            if(mEvents!=null)
                mEvents.onParsingError(jsonString);
        }

        // Null here covers two cases: a parse or cast error, and text that is the JSON literal
        // null, which triggers no error callback.
        if (jsonObjects == null)
            return null;

        for(int i = 0; i < jsonObjects.size(); i++) {
            Object entry = jsonObjects.get(i);
            // An entry that is no JSON object is reported like one without a name.
            BridgeEvent be = BridgeEvent.extractEvent(entry instanceof JSONObject ? (JSONObject) entry : null);
            if (be != null) {
                be.EventStartTimer = startTime;
                // Delivered to onProgressUpdate on the main thread, so listener callbacks never
                // run on this worker thread.
                publishProgress(be);
            } else if(mEvents!=null)
                mEvents.onInValidJson(String.valueOf(entry));
        }
        logTime(startTime,jsonString.length());
        return null;
    }
    
    private static void log(String msg) {
        if(debug)
            Log.d(AsyncParsingTask.class.getSimpleName(),msg);
    }
    
    private void logTime(long startTime,int strlenght) {
        log("ParsingTime: " + (System.currentTimeMillis() - startTime)+" Size: "+strlenght);
    }

    @Override
    protected void onProgressUpdate(BridgeEvent... beArray) {
        for(BridgeEvent be : beArray) {
            if(mEvents!=null)
                mEvents.onEvent(be);
        }
        super.onProgressUpdate(beArray);
    }
}
