/*
 * Robolectric tests of the application class: its class, the font path it configures, and the
 * activity its AppOpenManager keeps as the one in front. currentActivity reads private fields by
 * reflection, so renaming either field breaks these tests.
 */
package com.jalrora.starkreloaded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import stubs.AppHost;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

@RunWith(RobolectricTestRunner.class)
public class GalmeLinTest {

    private static Object currentActivity() throws ReflectiveOperationException {
        Field manager = GalmeLin.class.getDeclaredField("appOpenManager");
        manager.setAccessible(true);
        Field current = AppOpenManager.class.getDeclaredField("currentActivity");
        current.setAccessible(true);
        // appOpenManager is read as a static field, so no instance is passed.
        return current.get(manager.get(null));
    }

    @Test
    public void theApplicationSetsItsFontAndTracksTheActivityInFront() throws Exception {
        assertEquals(GalmeLin.class, RuntimeEnvironment.getApplication().getClass());
        assertEquals("fonts/urw_bold.ttf", CalligraphyConfig.get().getFontPath());
        AppHost host = new AppHost();
        assertSame(host.activity, currentActivity());
        host.close();
    }

    @Test
    public void anyDestroyedActivityClearsTheOneInFront() throws Exception {
        // Both activities are fully set up, so the second one created is the one in front.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertSame(second.get(), currentActivity());
        // Destroying the first activity, which is not the one in front, still clears the tracked
        // activity.
        first.pause().stop().destroy();
        assertNull(currentActivity());
    }
}
