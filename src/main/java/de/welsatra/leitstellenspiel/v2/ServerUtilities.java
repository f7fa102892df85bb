/*
 * Keeps the available game servers and the preferred one as JSON strings in the private
 * "game_servers" preferences. Reading goes back through GameServer's factory, so stored entries
 * and routing entries share one format. A raw resource supplies a fallback list, wrapped in an
 * object under "worlds". The reading methods log and return null when data is absent or cannot be
 * parsed instead of throwing. The writing methods drop the write with a log entry on a JSON
 * failure.
 */
package de.welsatra.leitstellenspiel.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.welsatra.leitstellenspiel.v2.Model.GameServer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the available game servers and the preferred one on the device, in the JSON form of the
 * routing service's worlds, and reads the bundled fallback list (res/raw/fallback_servers.json).
 */
public class ServerUtilities {

    private static final String TAG = "ServerUtilities";
    private static final String PREFERENCES = "game_servers";
    private static final String AVAILABLE_KEY = "available_servers";
    private static final String PREFERRED_KEY = "preferred_server";

    public static void setAvailableServers(Context context, GameServer[] servers) {
        try {
            JSONArray worlds = new JSONArray();
            // servers must not be null. An empty array stores "[]", which loadStoredServers later
            // returns as an empty array, not null.
            for (GameServer server : servers)
                worlds.put(server.toJson());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a load right after this sees the new list.
            preferences(context).edit().putString(AVAILABLE_KEY, worlds.toString()).apply();
        } catch (JSONException e) {
            Log.e(TAG, "Servers not stored", e);
        }
    }

    /**
     * The servers stored by setAvailableServers, or null when none are.
     */
    public static GameServer[] loadStoredServers(Context context) {
        String json = preferences(context).getString(AVAILABLE_KEY, null);
        try {
            // Null only when nothing is stored or the string is not a JSON array. Entries without
            // an id or URL are dropped by parseWorlds.
            return json == null ? null : parseWorlds(new JSONArray(json));
        } catch (JSONException e) {
            Log.e(TAG, "Stored servers are broken", e);
            return null;
        }
    }

    public static GameServer getPreferredServer(Context context) {
        String json = preferences(context).getString(PREFERRED_KEY, null);
        try {
            // A stored object that lacks an id or URL also gives null, through the factory.
            return json == null ? null : GameServer.CreateGameServerFromJson(new JSONObject(json));
        } catch (JSONException e) {
            Log.e(TAG, "Stored preferred server is broken", e);
            return null;
        }
    }

    public static void setPreferredServer(Context context, GameServer server) {
        try {
            // server must not be null. It is kept under its own key, so it need not be one of the
            // available servers.
            preferences(context).edit().putString(PREFERRED_KEY, server.toJson().toString()).apply();
        } catch (JSONException e) {
            Log.e(TAG, "Preferred server not stored", e);
        }
    }

    /**
     * The bundled list, or null when it cannot be read.
     */
    public static GameServer[] loadFallbackGameServers(Context context) {
        // The "\\A" delimiter matches only the start of the input, so next() returns the whole
        // file as one token. Both the scanner and the stream are closed on leaving.
        try (InputStream in = context.getResources().openRawResource(R.raw.fallback_servers);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return parseWorlds(new JSONObject(scanner.next()).getJSONArray("worlds"));
        } catch (Exception e) {
            Log.e(TAG, "Fallback servers not readable", e);
            return null;
        }
    }

    /**
     * getJSONObject throws when an element is not an object, which fails the whole list. Entries
     * the factory rejects are skipped, so the result can be shorter than the input or empty.
     */
    private static GameServer[] parseWorlds(JSONArray worlds) throws JSONException {
        ArrayList<GameServer> servers = new ArrayList<>();
        for (int i = 0; i < worlds.length(); i++) {
            GameServer server = GameServer.CreateGameServerFromJson(worlds.getJSONObject(i));
            if (server != null)
                servers.add(server);
        }
        return servers.toArray(new GameServer[0]);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
