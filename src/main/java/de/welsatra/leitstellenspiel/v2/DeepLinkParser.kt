/*
 * Pulls the event name out of an eventInfo deep link and keeps it under one key in the app's main
 * shared preferences, where getEventName reads it back later.
 */
package de.welsatra.leitstellenspiel.v2

import android.content.Context
import android.net.Uri

class DeepLinkParser {
    companion object {
        val EVENT_INFO_HOST = "eventInfo"
        private const val DEEPLINK_EVENT_KEY = "DEEPLINK_EVENT_KEY"

        fun parseEventDeepLink(uri: Uri?): String? {
            // A null URI or any other host gives null; for host eventInfo with path /fire/1 the
            // result is fire.
            if (uri == null || uri.host != DeepLinkParser.EVENT_INFO_HOST) {
                return null
            }
            return if (uri.pathSegments.size > 0) {
                uri.pathSegments[0]
            } else {
                null
            }
        }

        fun saveEventName(ctx: Context, name: String?) {
            val sp = ctx.getSharedPreferences(
                ctx.getString(R.string.main_sharedpref),
                Context.MODE_PRIVATE
            )
            val edit = sp.edit()
            // A null name removes the key, so a launch without a matching link clears the stored
            // name.
            edit.putString(DEEPLINK_EVENT_KEY, name)
            // commit writes synchronously, so the value is stored before the caller moves on.
            edit.commit()
        }

        fun getEventName(ctx: Context): String? {
            val sp = ctx.getSharedPreferences(
                ctx.getString(R.string.main_sharedpref),
                Context.MODE_PRIVATE
            )
            return sp.getString(DEEPLINK_EVENT_KEY, null)
        }
    }
}
