/*
 * Holds two routing service URLs and converts them to and from a JSON string with org.json. toJson
 * writes both under fixed keys and fromJson reads the same keys back, so the two key strings must
 * stay in sync between the methods. Either field may be null.
 */
package de.welsatra.common;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportSettings {

    private String routingServiceURL    	= null;
    private String routingServiceURLPC		= null;

    public SupportSettings() {
    }

    public SupportSettings(String routingServiceURL, String routingServiceURLPC) {
        this.routingServiceURL = routingServiceURL;
        this.routingServiceURLPC = routingServiceURLPC;
    }


    /**
     * org.json drops a key whose value is null, so a null field is absent from the output and
     * comes back as null from fromJson.
     */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("routingServiceURL", this.routingServiceURL);
        json.put("routingServiceURLPC", this.routingServiceURLPC);
        return json.toString();
    }

    public static SupportSettings fromJson(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        String routingServiceURL = json.optString("routingServiceURL", null);
        String routingServiceURLPC = json.optString("routingServiceURLPC", null);
        return new SupportSettings(routingServiceURL, routingServiceURLPC);
    }


    public String getRoutingServiceURLMC() {
        return routingServiceURL;
    }
    public String getRoutingServiceURLPC() {
        return routingServiceURLPC;
    }

    public void setRoutingServiceURLMC(String routingServiceURL) {
        this.routingServiceURL = routingServiceURL;
    }
    public void setRoutingServiceURLPC(String routingServiceURLPC) {
        this.routingServiceURLPC = routingServiceURLPC;
    }


}
