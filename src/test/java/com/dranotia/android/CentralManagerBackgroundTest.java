package com.dranotia.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranotia.android.model.AppModeParams;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each background entry runs the background timer on one live pool: the pool of an earlier entry
 * is shut down, and so is the pool when the app returns to the foreground.
 */
@RunWith(RobolectricTestRunner.class)
public class CentralManagerBackgroundTest {

    @Test
    public void backgroundEntriesLeaveOneTimerPoolAndForegroundShutsItDown() throws Exception {
        MSTCentralManager manager = new MSTCentralManager(RuntimeEnvironment.getApplication(), "org-id", "org-secret");
        AppModeParams background = new AppModeParams(AppMode.BACKGROUND, BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY, true, 1, 10);
        try {
            manager.setAppMode(background);
            ExecutorService first = timerPool(manager);
            manager.setAppMode(background);
            ExecutorService second = timerPool(manager);
            assertTrue(first.isShutdown());
            assertFalse(second.isShutdown());

            manager.setAppMode(new AppModeParams(AppMode.FOREGROUND, BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY, true, 1, 10));
            assertTrue(second.isShutdown());
            manager.setAppMode(background);
            assertFalse(timerPool(manager).isShutdown());
        } finally {
            manager.stop();
        }
    }

    /** The pool that runs the background send-and-rest timer; the manager keeps it private. */
    private static ExecutorService timerPool(MSTCentralManager manager) throws Exception {
        Field field = MSTCentralManager.class.getDeclaredField("backgroundScheduledExecutorService");
        field.setAccessible(true);
        return (ExecutorService) field.get(manager);
    }
}
