package de.welsatra.leitstellenspiel.v2.Model;

import org.json.simple.JSONObject;

/**
 * A size the page offers for alliance events: {"id", "name", "range_latitude", "range_longitude"},
 * the ranges in degrees on each side of the centre. The page gets the same JSON back.
 */
public class AllianceEventSize {

    private final JSONObject mJson;

    private AllianceEventSize(JSONObject json) {
        mJson = json;
    }

    /**
     * Returns null unless it is an object with a numeric id and both ranges.
     */
    public static AllianceEventSize CreateByJson(Object jObj) {
        if (!(jObj instanceof JSONObject))
            return null;

        JSONObject json = (JSONObject) jObj;
        if (!(json.get("id") instanceof Number) || !(json.get("range_latitude") instanceof Number)
                || !(json.get("range_longitude") instanceof Number))
            return null;

        return new AllianceEventSize(json);
    }

    public long getId() {
        return ((Number) mJson.get("id")).longValue();
    }

    public String getName() {
        return (String) mJson.get("name");
    }

    public double getRangeLatitude() {
        return ((Number) mJson.get("range_latitude")).doubleValue();
    }

    public double getRangeLongitude() {
        return ((Number) mJson.get("range_longitude")).doubleValue();
    }

    public String getJson() {
        return mJson.toJSONString();
    }
}
