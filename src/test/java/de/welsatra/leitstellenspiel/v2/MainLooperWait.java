package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.welsatra.leitstellenspiel.v2.utils.VolleySingleton;

import java.lang.reflect.Field;
import java.util.function.Supplier;

/** Test side: waits on the main looper for answers from other threads; resets the app's request queue. */
public final class MainLooperWait {

    /** Idles the main looper until the value is there (not null, not false), for at most 10 s. */
    public static <T> T until(Supplier<T> value) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("nothing came");
        return null;
    }

    /** The singleton keeps the queue of an earlier test's application: drop it. */
    public static void resetVolley() throws Exception {
        Field f = VolleySingleton.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }
}
