/*
 * Checks that MessagingService, started with a push intent carrying a sender, one data extra and a
 * notification body, logs a line under its TAG.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    @Test
    public void logsDataAndNotificationBody() {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MessagingService.class)
                .putExtra("from", "/topics/news").putExtra("k", "v").putExtra("notification_body", "Mission done");
        // The expected line shows "from" and "notification_body" left out of the data map, so the
        // extra k=v prints as "{k=v}", followed by one space and the body.
        Robolectric.buildService(MessagingService.class, push).create().startCommand(0, 1);
        assertTrue(ShadowLog.getLogsForTag(MessagingService.TAG).stream()
                .anyMatch(l -> l.msg.equals("{k=v} Mission done")));
    }
}
