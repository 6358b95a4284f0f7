/*
 * Checks ImiLog. A LogImpl set with setLogImpl receives only the levels at or above the one set,
 * setLogEnable(false) drops everything, and an implementation that throws makes ImiLog write to
 * Android's Log instead, which ShadowLog captures under Robolectric. ImiLog's settings are static,
 * so restore resets them after each test.
 */
package com.drarelio.api.iminect;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 19: logging through ImiLog, its levels, its switch and a custom LogImpl. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    /**
     * The recorder stores each call as its level letter and message, leaving the tag out.
     */
    private final List<String> lines = new ArrayList<>();

    private final ImiLog.LogImpl recorder = new ImiLog.LogImpl() {
        public void v(String tag, String msg, Throwable tr) { lines.add("v " + msg); }
        public void d(String tag, String msg, Throwable tr) { lines.add("d " + msg); }
        public void i(String tag, String msg, Throwable tr) { lines.add("i " + msg); }
        public void w(String tag, String msg, Throwable tr) { lines.add("w " + msg); }
        public void e(String tag, String msg, Throwable tr) { lines.add("e " + msg); }
    };

    @After
    public void restore() {
        // Resets to no custom impl, logging on, at the debug level, so later tests start from
        // these settings.
        ImiLog.setLogImpl(null);
        ImiLog.setLogEnable(true);
        ImiLog.setLogLevel(ImiLog.ImiLogLevel.LOG_LEVEL_DEBUG);
    }

    @Test
    public void customLogImplGetsWhatTheLevelLetsThrough() {
        ImiLog.setLogImpl(recorder);
        ImiLog.setLogLevel(ImiLog.ImiLogLevel.LOG_LEVEL_WARN);
        // The one-argument e carries no tag. stringify gives the action constant's name as the
        // message.
        ImiLog.e(ImiDeviceActions.stringify(ImiDeviceActions.OPEN_CAMERA_STREAM));
        ImiLog.w("tag", ImiDeviceActions.stringify(ImiDeviceActions.CLOSE_CAMERA_STREAM));
        ImiLog.i("news");
        ImiLog.d("detail");
        ImiLog.v("noise");
        // At WARN only e and w pass; i, d and v are dropped.
        assertEquals(List.of("e OPEN_CAMERA_STREAM", "w CLOSE_CAMERA_STREAM"), lines);

        ImiLog.setLogEnable(false);
        ImiLog.e("dropped");
        // With logging off even e is dropped, so the count stays at 2.
        assertEquals(2, lines.size());
    }

    @Test
    public void failingLogImplFallsBackToAndroidLog() {
        ImiLog.setLogImpl(new ImiLog.LogImpl() {
            public void v(String tag, String msg, Throwable tr) { throw new IllegalStateException(); }
            public void d(String tag, String msg, Throwable tr) { throw new IllegalStateException(); }
            public void i(String tag, String msg, Throwable tr) { throw new IllegalStateException(); }
            public void w(String tag, String msg, Throwable tr) { throw new IllegalStateException(); }
            public void e(String tag, String msg, Throwable tr) { throw new IllegalStateException(); }
        });
        ShadowLog.clear();
        // Every method of the impl throws, yet the message still comes out as the first entry of
        // the cleared log.
        ImiLog.e("still seen");
        assertEquals("still seen", ShadowLog.getLogs().get(0).msg);
    }
}
