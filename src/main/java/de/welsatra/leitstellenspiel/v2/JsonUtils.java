/*
 * Static helpers that read typed values from json-simple objects, returning a fixed fallback when
 * the input is not a JSONObject.
 */
package de.welsatra.leitstellenspiel.v2;

import com.google.android.gms.maps.model.LatLng;

import org.json.simple.JSONObject;

public class JsonUtils {

    public static LatLng GetLatLng(Object json) {
        if(!(json instanceof JSONObject)) {
            return null;
        }

        JSONObject jsObject = (JSONObject) json;

        Object value=jsObject.get("latitude");
        // Double.MAX_VALUE marks a missing or non-numeric field; both coordinates must be numbers,
        // so {"latitude": 52.5} alone yields null.
        double latitude=Double.MAX_VALUE;
        if(value instanceof Number)
            latitude=((Number)value).doubleValue();

        value=jsObject.get("longitude");
        double longitude=Double.MAX_VALUE;
        if(value instanceof Number)
            longitude=((Number)value).doubleValue();

        if(latitude!=Double.MAX_VALUE && longitude!=Double.MAX_VALUE) {
            return new LatLng(latitude, longitude);
        }
        return null;
    }

    public static boolean GetBooleanByKey(String key, Object json) {
        if(!(json instanceof JSONObject))
            return false;
        // Unboxing requires the key to hold a Boolean; a missing key or a value of another type
        // throws.
        return (boolean)((JSONObject)json).get(key);
    }

    /**
     * The default is returned for non-object input and for a value that is no Boolean.
     */
    public static boolean GetBooleanByKeyOrDefault(String key, Object json, boolean defaultValue) {
        if(!(json instanceof JSONObject))
            return defaultValue;
        Object value = ((JSONObject)json).get(key);
        return value instanceof Boolean ? (Boolean)value : defaultValue;
    }

    public static String GetStringByKey(String key,Object json) {
        if(!(json instanceof JSONObject))
            return null;
        // A missing key gives null; a value of another type throws ClassCastException.
        return (String)((JSONObject)json).get(key);
    }

    public static long GetLongByKey(String key,Object json) {
        if(!(json instanceof JSONObject))
            return -1;
        // json-simple parses integer literals as Long, which this cast requires; a missing key or
        // a decimal value throws, and the -1 for non-objects cannot be told apart from a stored
        // -1.
        return (long)((JSONObject)json).get(key);
    }

    public static long GetIdFromJson(Object jsObject) {
        return GetLongByKey("id",jsObject);
    }

    /**
     * Returns true only when app_icon_path holds a string and Utils.preLoadImage reports success.
     */
    public static boolean PreLoadImages(JSONObject jsonObject) {
        if(jsonObject==null)
            return false;

        String url =GetStringByKey("app_icon_path",jsonObject);

        if(url!=null)
            if(Utils.preLoadImage(url))
                return true;


        return false;
    }

}
