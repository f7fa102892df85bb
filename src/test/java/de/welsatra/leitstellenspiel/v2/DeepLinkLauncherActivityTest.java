/*
 * Robolectric tests of DeepLinkLauncherActivity with view intents for custom-scheme links. An
 * eventInfo link with a path stores its first path segment as the event name through
 * DeepLinkParser. The activity then starts LoadingActivity in a new, cleared task, finishes and
 * kills its process. Any other host, or an eventInfo link with no path, leaves no name stored and
 * removes an earlier one.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkLauncherActivityTest {

    /**
     * Creates, starts and resumes the activity for an ACTION_VIEW intent of the link.
     */
    private static Activity open(String link) {
        return Robolectric.buildActivity(DeepLinkLauncherActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    @Test
    public void eventLinkStoresEventNameAndRestartsApp() {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = open("welsatra://eventInfo/summer/x");
        // The first path segment, "summer", is kept, and the trailing "x" is not part of the name.
        assertEquals("summer", DeepLinkParser.Companion.getEventName(context));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void otherHostStoresNoNameAndClearsEarlierOne() {
        Context context = RuntimeEnvironment.getApplication();
        // Seeds a name so that its removal can be seen.
        DeepLinkParser.Companion.saveEventName(context, "summer");
        open("welsatra://shop/summer");
        assertNull(DeepLinkParser.Companion.getEventName(context));
        // A link with the eventInfo host but no path also leaves no name.
        open("welsatra://eventInfo");
        assertNull(DeepLinkParser.Companion.getEventName(context));
    }
}
