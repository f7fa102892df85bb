package de.welsatra.leitstellenspiel.v2;

import com.google.android.gms.maps.model.LatLng;

import org.json.simple.JSONObject;

public class JsonUtils {

    /**
     * Returns null unless both latitude and longitude are numbers; Double.MAX_VALUE marks a
     * missing coordinate.
     */
    public static LatLng GetLatLag(Object jj) {
        if(!(jj instanceof JSONObject)) {
            return null;
        }

        JSONObject jsObject = (JSONObject) jj;

        Object tmpo=jsObject.get("latitude");
        double latitude=Double.MAX_VALUE;
        if(tmpo instanceof Number)
            latitude=((Number)tmpo).doubleValue();

        tmpo=jsObject.get("longitude");
        double longitude=Double.MAX_VALUE;
        if(tmpo instanceof Number)
            longitude=((Number)tmpo).doubleValue();

        if(latitude!=Double.MAX_VALUE && longitude!=Double.MAX_VALUE) {
            LatLng pos = new LatLng(latitude, longitude);
            return pos;
        }
        return null;
    }

    public static boolean GetBooleanByKey(String key, Object jj) {
        if(!(jj instanceof JSONObject))
            return false;
        // The default false is returned only for non-object input; otherwise the value must be a
        // Boolean.
        return (boolean)((JSONObject)jj).get(key);
    }

    /**
     * The default is returned for non-object input and for a value that is no Boolean.
     */
    public static boolean GetBooleanByKeyOrDefault(String key, Object jj, boolean defaultValue) {
        if(!(jj instanceof JSONObject))
            return defaultValue;
        Object value = ((JSONObject)jj).get(key);
        return value instanceof Boolean ? (Boolean)value : defaultValue;
    }

    public static String GetStringByKey(String key,Object jj) {
        if(!(jj instanceof JSONObject))
            return null;
        return (String)((JSONObject)jj).get(key);
    }

    public static long GetLongByKey(String key,Object jj) {
        if(!(jj instanceof JSONObject))
            return -1;
        // json-simple parses integers as Long, which this cast requires; -1 is returned only for
        // non-object input.
        return (long)((JSONObject)jj).get(key);
    }

    public static long GetIdFromJson(Object jsObject) {
        return GetLongByKey("id",jsObject);
    }

    /**
     * True only when app_icon_path is present and Utils.preLoadImage reports success.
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
