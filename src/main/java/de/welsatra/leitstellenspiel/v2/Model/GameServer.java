/*
 * Models one game world in the JSON shape of the routing service's "worlds" entries:
 * CreateGameServerFromJson reads such an entry and toJson writes one back under the same keys, so
 * a stored server can be read again by the factory. The id is fixed once built and alone drives
 * equals and hashCode, while copyParameters replaces every other field from a server with the same
 * id. This lets a kept instance take fresh values without changing its identity in hash-based
 * collections.
 */
package de.welsatra.leitstellenspiel.v2.Model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One game world. Its JSON form is that of the routing service's "worlds" entries; two servers
 * are the same server when their ids match.
 */
public class GameServer {

    private String name;
    private final String id;
    private String mainUrl;
    private Boolean videoRewardsEnabled;
    private Locale locale;
    private String flag;

    public GameServer(String name, String id, String mainUrl, Boolean videoRewardsEnabled, Locale locale, String flag) {
        this.name = name;
        this.id = id;
        this.mainUrl = mainUrl;
        this.videoRewardsEnabled = videoRewardsEnabled;
        this.locale = locale;
        this.flag = flag;
    }

    /**
     * Returns null when the entry has no id or no URL.
     */
    public static GameServer CreateGameServerFromJson(JSONObject json) {
        // With a null fallback, optString gives null for a missing key or a JSON null; any other
        // value, even a number, comes back as its string.
        String id = json.optString("id", null);
        String url = json.optString("url", null);
        if (id == null || url == null)
            return null;

        String localeTag = json.optString("locale", null);
        // The flag stays null when the key is absent, which getVideoRewardsEnabled reads as false.
        // A tag such as "en-US" becomes a Locale through forLanguageTag.
        return new GameServer(json.optString("name", null), id, url,
                json.has("video_rewards_enabled") ? json.optBoolean("video_rewards_enabled") : null,
                localeTag != null ? Locale.forLanguageTag(localeTag) : null,
                json.optString("flag", null));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("url", mainUrl);
        // Putting a null value into an org.json object removes the key, so a null flag or locale
        // is left out of the output. On reading it back, has() then keeps the flag null.
        json.put("video_rewards_enabled", videoRewardsEnabled);
        json.put("locale", locale != null ? locale.toLanguageTag() : null);
        json.put("flag", flag);
        return json;
    }

    /**
     * Takes the fresh values of the same server from the routing answer.
     */
    public void copyParameters(GameServer server) {
        // The id is not copied, so equality and hash codes stay as they were.
        name = server.name;
        mainUrl = server.mainUrl;
        videoRewardsEnabled = server.videoRewardsEnabled;
        locale = server.locale;
        flag = server.flag;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getMainUrl() {
        return mainUrl;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getFlag() {
        return flag;
    }

    public boolean getVideoRewardsEnabled() {
        // Both null and false give false.
        return Boolean.TRUE.equals(videoRewardsEnabled);
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts: two servers with the same id but different names or URLs are equal.
        return o instanceof GameServer && id.equals(((GameServer) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
