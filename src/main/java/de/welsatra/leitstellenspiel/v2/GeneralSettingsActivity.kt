/*
 * Shows the general settings screen, whose single push-settings button is enabled only when the
 * launching intent passed isLoggedin as true. Tapping it sends a GET with the session cookie and
 * opens PushSettingsActivity, passing the response body as the "pushJson" extra. While that
 * request is pending the window ignores touches and isUserInteractionDisabled is true. The success
 * and error listeners both undo this state, so the screen becomes usable again either way. Back
 * and toolbar-home presses are swallowed while the flag is set, and onDestroy cancels a request
 * that is still pending.
 */
package de.welsatra.leitstellenspiel.v2

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import android.widget.Button
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import de.welsatra.leitstellenspiel.v2.Loca.LocalizableActivity
import de.welsatra.leitstellenspiel.v2.utils.VolleySingleton
import java.util.HashMap

class GeneralSettingsActivity : LocalizableActivity() {

    var isUserInteractionDisabled = false
    var isLoggedin = false
    private var mPushSettingButton: Button? = null
    private var pushJsonRequest: StringRequest? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_general_settings)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A missing extra reads as false, which leaves the button disabled.
        isLoggedin = intent.getBooleanExtra("isLoggedin", false)

        mPushSettingButton = findViewById(R.id.pushSettings_button)

        mPushSettingButton?.isEnabled = isLoggedin
        mPushSettingButton?.text = resources.getString(R.string.general_settings_push_button_text)

        mPushSettingButton?.setOnClickListener {
            val url = URLBuilder.GetPushSettings(this)
            val pushSettingsRequest = object : StringRequest(Method.GET, url, Response.Listener<String>{ response ->
                val intentWithData = Intent(this, PushSettingsActivity::class.java)
                intentWithData.putExtra("pushJson", response)

                startActivity(intentWithData)

                pushJsonRequest = null
                // This call and the one in the error listener undo the setFlags below; dropping
                // either leaves the window untouchable after that outcome.
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                isUserInteractionDisabled = false

            }, Response.ErrorListener {
                // Re-enable interaction so the user can retry.
                pushJsonRequest = null
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                isUserInteractionDisabled = false
            }) {
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()

                    // Volley calls getHeaders when it performs the request, so the session id is
                    // read then, not when the button was tapped.
                    headers["Cookie"] = "_session_id=" + EnabledFeatures.sessionId

                    return headers
                }
            }

            // Block touches until the request completes.
            pushJsonRequest = pushSettingsRequest
            // Passing the same value as flag and mask sets only the not-touchable bit and keeps
            // the other window flags.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            isUserInteractionDisabled = true

            // Access the RequestQueue through your singleton class.
            VolleySingleton.getInstance(applicationContext).addToRequestQueue(pushSettingsRequest)
        }
    }

    public override fun onDestroy() {
        super.onDestroy()

        // A cancelled Volley request delivers to neither listener, so no PushSettingsActivity is
        // started after this screen is gone.
        pushJsonRequest?.cancel()
        pushJsonRequest = null
    }

    override fun onBackPressed() {
        // The toolbar home button also routes here through onOptionsItemSelected, so both ways out
        // are blocked while the request is pending.
        if (isUserInteractionDisabled){
            return
        }
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
