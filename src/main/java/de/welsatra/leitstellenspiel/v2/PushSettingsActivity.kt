/*
 * Shows the push notification settings received as the "pushJson" extra in a divided RecyclerView
 * through PushSettingsAdapter. The adapter writes checkbox changes straight into the items of
 * pushModel. Leaving by back or toolbar home posts the whole model, with the session cookie, to
 * the same URL the settings were fetched from, and then finishes the screen.
 */
package de.welsatra.leitstellenspiel.v2

import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.toolbox.JsonObjectRequest
import de.welsatra.leitstellenspiel.v2.Loca.LocalizableActivity
import de.welsatra.leitstellenspiel.v2.utils.VolleySingleton
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

class PushSettingsActivity : LocalizableActivity() {

    var mListView: RecyclerView? = null
    var mAdapter: PushSettingsAdapter? = null
    var pushModel: PushSettings? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push_settings)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val pushJson = intent.getStringExtra("pushJson")

        // A missing extra or malformed JSON leaves pushModel null, and the adapter then reports
        // zero rows.
        if (pushJson != null) {
            try {
                pushModel = PushSettings(JSONObject(pushJson))
            } catch (e: JSONException) {
            }
        }

        mListView = findViewById(R.id.push_settings_item_list)

        val layoutManager = LinearLayoutManager(this)
        mListView?.layoutManager = layoutManager

        val dividerItemDecoration = DividerItemDecoration(mListView?.context, layoutManager.orientation)
        mListView?.addItemDecoration(dividerItemDecoration)

        mAdapter = PushSettingsAdapter(this, pushModel)

        mListView?.adapter = mAdapter
    }

    fun postSettingToServer() {
        val url = URLBuilder.GetPushSettings(this)

        // With no model, an empty JSON object is posted.
        val pushJson = pushModel?.toJSON() ?: JSONObject()

        val pushSettingsRequest = object : JsonObjectRequest(Method.POST, url, pushJson, null, null) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()

                headers["Cookie"] = "_session_id=" + EnabledFeatures.sessionId

                return headers
            }

        }

        // Access the RequestQueue through your singleton class.
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(pushSettingsRequest)
    }

    public override fun onBackPressed() {
        // The post is built before super finishes the activity, so it carries every toggle made on
        // this screen.
        postSettingToServer()
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Home goes through onBackPressed, so it also posts the settings.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
