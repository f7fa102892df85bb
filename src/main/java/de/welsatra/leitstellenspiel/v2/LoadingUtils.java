/*
 * Fetches the list of game servers from a routing service with Volley, stores them as the
 * available servers and reports one preferred server to a ServerLoadingListener. A failed request,
 * unparsable JSON or an empty list drops to tryGameServerListFallback, which tries stored servers
 * and then bundled fallback servers. Each path ends in a listener call with true and a server, or
 * with false and null when no source has one. The response also sets the flags in EnabledFeatures.
 */
package de.welsatra.leitstellenspiel.v2;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import de.welsatra.leitstellenspiel.v2.Loca.LocaleHelper;
import de.welsatra.leitstellenspiel.v2.Model.GameServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadingUtils {


    public static void loadGameServer(final Context context, final ServerLoadingListener listener) {
        final String routingServiceURL = FlavorHelper.Companion.getRoutingServiceURL(context);
        // A flavor-specific routing URL takes priority; the built-in address is used only when it
        // is null.
        String url = routingServiceURL == null ? "https://routing.game-portal.example/api/v1/routing" : routingServiceURL;

        // A new queue is created for each load and stopped in both callbacks, so it lives only for
        // this one request.
        final RequestQueue queue = Volley.newRequestQueue(context);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    LoadingUtils.parseJSON(context, listener, response);
                    queue.stop();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    queue.stop();
                    tryGameServerListFallback(context, listener);
                }
            }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // The server receives the system locale in the form toRFC2616 produces.
                headers.put("Accept-Language", LocaleHelper.toRFC2616(LocaleHelper.getSystemLocale()));
                return headers;
            }
        };

        // Caching is off so each start sees the current server list.
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    private static void parseJSON(Context context, ServerLoadingListener listener, String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            // A missing or non-array worlds key throws and is handled by the catch below, leading
            // to the fallback.
            JSONArray jsonWorlds = json.getJSONArray("worlds");

            ArrayList<GameServer> parsedServers = new ArrayList<>();
            for (int i = 0; i < jsonWorlds.length(); i++) {
                JSONObject serverInfo = jsonWorlds.getJSONObject(i);
                GameServer server = GameServer.CreateGameServerFromJson(serverInfo);
                // Entries the factory returns null for are skipped instead of failing the whole
                // list.
                if (server != null) {
                    parsedServers.add(server);
                }
                // Preload flag image
                if(server != null && server.getFlag() != null){
                    Utils.preLoadImage(server.getFlag());
                }
            }

            // Write enabled features
            EnabledFeatures.injectServerSelection = json.optBoolean("inject_server_selection", false);
            // As with injectServerSelection, the flag defaults to false when absent and is written
            // before the size check below, so even an empty worlds array updates both flags.
            EnabledFeatures.directPlayRollback = json.optBoolean("direct_play_rollback", false);

            // GameServer list parsed
            if (parsedServers.size() >= 1) {
                parsedServers.toArray();
                ServerUtilities.setAvailableServers(context, parsedServers.toArray(new GameServer[]{}));

                GameServer preferredServer = ServerUtilities.getPreferredServer(context);
                if (preferredServer != null) {
                    // Update information of preferred server
                    int preferredServerIndex = parsedServers.indexOf(preferredServer);
                    // indexOf matches with GameServer.equals, so the stored preferred server is
                    // refreshed in place with the fresh entry's data; if no entry matches, it is
                    // reported unchanged.
                    if (preferredServerIndex >= 0 && preferredServerIndex < parsedServers.size() && parsedServers.get(preferredServerIndex) != null)
                        preferredServer.copyParameters(parsedServers.get(preferredServerIndex));
                    listener.serverLoaded(true, preferredServer);
                } else {
                    // Return first server
                    listener.serverLoaded(true, parsedServers.get(0));
                }
                // Returning here keeps a successful parse from also running the fallback.
                return;
            }
        } catch (Exception e) {
            Log.i("App", "Error parsing data" + e.getMessage());
        }
        // Reached on any exception or when no server was parsed.
        tryGameServerListFallback(context, listener);
    }

    private static void tryGameServerListFallback(final Context context, final ServerLoadingListener listener){
        // Server download failed, try to serve from cache
        GameServer[] savedServers = ServerUtilities.loadStoredServers(context);
        // A source counts only if its first element is non-null; the stored preferred server wins,
        // and otherwise that first element is used.
        if (savedServers != null && savedServers.length > 0 && savedServers[0] != null) {
            ServerUtilities.setAvailableServers(context, savedServers);
            GameServer preferredServer = ServerUtilities.getPreferredServer(context);
            if (preferredServer == null)
                preferredServer = savedServers[0];
            listener.serverLoaded(true, preferredServer);
        } else {
            // No cache, try fallback
            GameServer[] fallbackServers = ServerUtilities.loadFallbackGameServers(context);
            if (fallbackServers != null && fallbackServers.length > 0 && fallbackServers[0] != null) {
                ServerUtilities.setAvailableServers(context, fallbackServers);
                GameServer preferredServer = ServerUtilities.getPreferredServer(context);
                if (preferredServer == null)
                    preferredServer = fallbackServers[0];
                listener.serverLoaded(true, preferredServer);
            } else {
                // No server available
                listener.serverLoaded(false, null);
            }
        }
    }




}
