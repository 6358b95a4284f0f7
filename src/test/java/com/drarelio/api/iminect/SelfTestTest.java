/*
 * Runs ImiDeviceSelfTest through startSelfTest with a callback that records "start", "complete" or
 * "abort" and keeps the final data. The callbacks arrive from the self-test's own thread, so the
 * event list is copy-on-write and the result is volatile. Each test waits through await, which
 * moves the main looper's clock on while polling. After each test, the self-test, the device and
 * the SDK are destroyed, in that order.
 */
package com.drarelio.api.iminect;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;

import com.drarelio.api.iminect.ImiDeviceSelfTest.ImiDeviceTestData;
import com.drarelio.host.UsbHost;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The self-test starts and ends the SDK itself, so the host's part here only plugs the camera in.
 * Its measuring windows are delayed messages, so the phone's clock is run along while waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfTestTest {
    /**
     * Copy-on-write because the callbacks append from another thread while the test thread reads
     * the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * volatile so the test thread sees the data stored by onSelfTestComplete.
     */
    private volatile ImiDeviceTestData result;
    private final ImiDeviceSelfTest.ImiDeviceSelfTestCallback callback = new ImiDeviceSelfTest.ImiDeviceSelfTestCallback() {
        public void onSelfTestStart() { events.add("start"); }
        public void onSelfTestComplete(ImiDeviceTestData data) { result = data; events.add("complete"); }
        public void onSelfTestAbort() { events.add("abort"); }
    };

    @After
    public void end() {
        // Ends any run still going before tearing down the device and the SDK beneath it.
        ImiDeviceSelfTest.destroy();
        ImiDevice.destroy();
        ImiNect.destroy();
    }

    /** Waits with the phone's clock running about three times as fast as real time. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        return UsbHost.await(() -> {
            // Moving the looper by 30 ms on each poll lets the self-test's delayed messages fire.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(30));
            return condition.getAsBoolean();
        }, 10000);
    }

    @Test
    public void selfTestMeasuresTheColourAndDepthStreams() throws Exception {
        UsbHost.attachCamera(true);
        // A return of 0 means the run was accepted. Everything else arrives later through the
        // callback.
        assertEquals(0, ImiDeviceSelfTest.getInstance().startSelfTest(3, callback));
        assertTrue(await(() -> events.contains("complete")));
        // Comparing the exact sequence also rules out an abort.
        assertEquals(List.of("start", "complete"), events);
        ImiDeviceTestData data = result;
        assertTrue(data.bOpenSucceed && data.openDeviceCostTime >= 0);
        assertEquals(0, data.openDeviceErrorCode);
        assertTrue(data.bStartColorStreamSucceed && data.bStartDepthStreamSucceed);
        assertEquals(0, data.startColorStreamErrorCode + data.startDepthStreamErrorCode);
        assertTrue(data.firstColorFrameTime >= 0 && data.firstDepthFrameTime >= 0);
        // Both frame rates must fall between 20 and 35 for the test to pass.
        assertTrue("colour fps " + data.colorFps, data.colorFps >= 20 && data.colorFps <= 35);
        assertTrue("depth fps " + data.depthFps, data.depthFps >= 20 && data.depthFps <= 35);
        // this depth unit (0x0300, not an A200CPLV3) is tested on depth alone: IR does not apply
        assertEquals(999, data.startIrStreamErrorCode);
        assertEquals(999, data.irFps);
        assertFalse(data.bDisconnectedDuringTest);
        // The SDK is found ended once the run completes.
        assertFalse(ImiNect.isInitialized());
    }

    @Test
    public void disconnectDuringTheSelfTestIsReported() throws Exception {
        UsbDevice[] camera = UsbHost.attachCamera(true);
        ImiDeviceSelfTest selfTest = ImiDeviceSelfTest.getInstance();
        assertEquals(0, selfTest.startSelfTest(3, callback));
        // The test waits until the run has started, so the detach lands inside it.
        assertTrue(await(selfTest::started));
        UsbHost.detach(camera[0]);
        assertTrue(await(() -> events.contains("complete")));
        assertEquals(List.of("start", "complete"), events);
        assertTrue(result.bDisconnectedDuringTest);
        assertTrue(result.bOpenSucceed);
        // Open still counts as succeeded, but both frame rates are 0, and the run reports complete
        // rather than abort.
        assertEquals("ended at once, before any window", 0, result.colorFps + result.depthFps);
        assertFalse(selfTest.started());
        assertFalse(ImiNect.isInitialized());
    }

    @Test
    public void selfTestRefusesBadArgumentsAndASecondRunAndStopsWithAnAbort() throws Exception {
        UsbHost.attachCamera(true);
        assertEquals(0, ImiNect.initialize()); // the app's own session is ended by the self-test
        ImiDeviceSelfTest selfTest = ImiDeviceSelfTest.getInstance();
        int invalid = ImiErrorCode.IMI_INVALID_PARAM.toNative();
        // The first argument 2 and a null callback are both refused with INVALID_PARAM. A second
        // start while one is running is refused with INVALID_OPERATION.
        assertEquals(invalid, selfTest.startSelfTest(2, callback));
        assertEquals(invalid, selfTest.startSelfTest(3, null));
        assertEquals(0, selfTest.startSelfTest(3, callback));
        assertEquals(ImiErrorCode.IMI_INVALID_OPERATION.toNative(), selfTest.startSelfTest(3, callback));
        assertTrue(await(selfTest::started));
        Thread.sleep(200); // the first frames are in
        // Stopping a running test ends it with an abort in place of complete, and the SDK is ended
        // as well.
        selfTest.stopSelfTest();
        assertTrue(await(() -> events.contains("abort")));
        assertEquals(List.of("start", "abort"), events);
        assertFalse(selfTest.started());
        assertFalse(ImiNect.isInitialized());

        events.clear(); // stopped from its own start callback, on the self-test's thread
        // After an abort, the self-test accepts a new start. A stop made from inside
        // onSelfTestStart still yields exactly start then abort.
        assertEquals(0, selfTest.startSelfTest(3, new ImiDeviceSelfTest.ImiDeviceSelfTestCallback() {
            public void onSelfTestStart() { callback.onSelfTestStart(); selfTest.stopSelfTest(); }
            public void onSelfTestComplete(ImiDeviceTestData data) { callback.onSelfTestComplete(data); }
            public void onSelfTestAbort() { callback.onSelfTestAbort(); }
        }));
        assertTrue(await(() -> events.contains("abort")));
        assertEquals(List.of("start", "abort"), events);
        assertFalse(ImiNect.isInitialized());
    }

    @Test
    public void selfTestWithoutTheCameraReportsTheOpenFailure() throws Exception {
        // No camera is attached, so the open fails with NOT_FOUND. The run still ends with
        // complete, and both stream flags read false.
        assertEquals(0, ImiDeviceSelfTest.getInstance().startSelfTest(3, callback));
        assertTrue(await(() -> events.contains("complete")));
        assertEquals(List.of("start", "complete"), events);
        assertFalse(result.bOpenSucceed);
        assertEquals(ImiErrorCode.IMI_NOT_FOUND.toNative(), result.openDeviceErrorCode);
        assertFalse(result.bStartColorStreamSucceed || result.bStartDepthStreamSucceed);
    }
}
