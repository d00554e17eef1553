/*
 * Checks that an AndroidLogger set to Log.ERROR passes only error-level messages to the log, read
 * back through Robolectric's ShadowLog.
 */
package io.fabric.sdk.android;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidLoggerTest {
    @Test
    public void aQuietLoggerWritesOnlyFromItsLevelUp() {
        AndroidLogger logger = new AndroidLogger(Log.ERROR);
        logger.info("Fabric", "starting");
        logger.warn("Fabric", "slow");
        logger.error("Fabric", "failed");

        // Only the error call, one of the three, reaches the log.
        assertEquals(1, ShadowLog.getLogsForTag("Fabric").size());
    }
}
