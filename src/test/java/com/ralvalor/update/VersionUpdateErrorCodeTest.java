/*
 * Runs under Robolectric so that a real application Context exists, then checks that GetErrMsg
 * returns the busy code's own message and, for 2010, a fallback text embedding that number.
 */
package com.ralvalor.update;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdateErrorCodeTest {

    @Test
    public void knownCodeGivesItsMessageAndUnknownCodeGivesTheNumber() {
        // GetErrMsg needs a Context, and Robolectric's application object provides one without a
        // device or emulator.
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("已有任务正在执行", VersionUpdateErrorCode.GetErrMsg(context, VersionUpdateErrorCode.Error_busy));
        assertEquals("未知错误，错误代码：2010", VersionUpdateErrorCode.GetErrMsg(context, 2010));
    }
}
