/*
 * Checks FastClickUtil's tap throttle: after a 600 ms pause a tap passes, an immediate second one
 * is rejected, and after another 600 ms one passes again.
 */
package com.lanralix.android.chinese.writing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanralix.android.chinese.writing.utils.FastClickUtil;
import org.junit.Test;

public class FastClickUtilTest {

    @Test
    public void aTapWithin500MsOfTheLastIsRejected() throws Exception {
        Thread.sleep(600);
        assertTrue(FastClickUtil.INSTANCE.isNotFastClick());
        assertFalse(FastClickUtil.INSTANCE.isNotFastClick());
        Thread.sleep(600);
        assertTrue(FastClickUtil.INSTANCE.isNotFastClick());
    }
}
