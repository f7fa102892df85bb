package de.welsatra.leitstellenspiel.v2.Model;

import org.json.simple.JSONObject;

/**
 * One event of the page's bridge: {"name": "...", "params": ...}; params may be any JSON value.
 */
public class BridgeEvent {

    public String Name;
    public Object Params;
    /**
     * Time the parsing of the event's batch began.
     */
    public long EventStartTimer;

    /**
     * Returns null when the object has no name.
     */
    public static BridgeEvent extractEvent(JSONObject json) {
        if (json == null || !(json.get("name") instanceof String))
            return null;

        BridgeEvent event = new BridgeEvent();
        event.Name = (String) json.get("name");
        event.Params = json.get("params");
        return event;
    }
}
