/*
 * Reads an event name from the launching intent's URI, stores it in the shared preferences
 * (clearing it when absent) and then calls Utils.triggerRebirth.
 */
package de.welsatra.leitstellenspiel.v2

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class DeepLinkLauncherActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deep_link_launcher)

        val eventName = DeepLinkParser.parseEventDeepLink(intent.data)
        DeepLinkParser.saveEventName(this, eventName)
        Utils.triggerRebirth(this, null)
    }
}
