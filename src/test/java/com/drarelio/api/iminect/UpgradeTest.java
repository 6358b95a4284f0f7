/*
 * Runs online and offline firmware upgrades on an opened device and checks the exact sequence of
 * status callbacks. A listener installed before each test turns every callback into a short step
 * string and keeps its message. Tests wait for a final step and then compare the whole list. The
 * last two tests check the error codes returned before any native call.
 */
package com.drarelio.api.iminect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarelio.host.UsbHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Firmware upgrade of an opened device, with its steps reported through ImiUpgrade's listener. */
public class UpgradeTest extends DeviceTestBase {
    /**
     * Copy-on-write lists let the listener append while the test thread polls and compares.
     */
    private final List<String> steps = new CopyOnWriteArrayList<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();

    @Before
    public void listen() {
        ImiUpgrade.setUpgradeCheckedListener((status, progress, err, msg) -> {
            messages.add(msg);
            // Each step drops a fixed prefix from the status name, truncates progress to an int,
            // and adds the shortened error name only when the error is not OK, for example
            // "DOWNLOADING 40".
            steps.add(status.name().substring(4) + " " + (int) progress
                    + (err == ImiUpgrade.UpgradeErrCode.IMI_UPGRADEERR_OK ? "" : " " + err.name().substring(15)));
        });
    }

    @After
    public void quiet() {
        // Clearing the listener keeps later tests from recording this test's callbacks.
        ImiUpgrade.setUpgradeCheckedListener(null);
    }

    private void awaitStep(String step) throws InterruptedException {
        // UsbHost.await runs the main looper's queue every 10 ms until the step appears or 5000 ms
        // pass.
        assertTrue("no " + step + " in " + steps, UsbHost.await(() -> steps.contains(step), 5000));
    }

    @Test
    public void onlineUpgradeDownloadsThenFlashesTheFirmware() throws Exception {
        ImiDevice device = openDevice(ImiDevice.ImiStreamType.DEPTH);
        assertEquals(0, device.setUpgradeChannelCode("beta"));
        assertEquals(0, device.requestUpgrade());
        awaitStep("DOWNLOAD_SUCCESS 100");
        List<String> expected = new ArrayList<>(List.of("DOWNLOAD_START 0"));
        // Progress 0, 20, ..., 100 gives six DOWNLOADING steps.
        for (int p = 0; p <= 100; p += 20) {
            expected.add("DOWNLOADING " + p);
        }
        expected.add("DOWNLOAD_SUCCESS 100");
        assertEquals(expected, steps);
        assertTrue(messages.get(0), messages.get(0).contains("channel beta"));

        steps.clear();
        assertEquals(0, device.startUpgrade());
        awaitStep("UPGRADE_SUCCESS 100");
        expected = new ArrayList<>(List.of("UPGRADE_START 0", "UPLOADBLOCK_START 0"));
        // Eleven uploading steps, 0 to 100 by 10.
        for (int p = 0; p <= 100; p += 10) {
            expected.add("UPLOADBLOCK_UPLOADING " + p);
        }
        expected.addAll(List.of("UPLOADBLOCK_SUCCESS 100", "CHECK_START 0", "CHECK_CHECKING 50",
                "CHECK_CHECKING 100", "CHECK_SUCCESS 100", "UPGRADE_SUCCESS 100"));
        assertEquals(expected, steps);
        // getVersions returns null unless the device is open and not opening; the raised firmware
        // minor shows the flash took effect.
        assertEquals(3, device.getVersions().getFwMinor());
    }

    @Test
    public void offLineUpgradeUploadsTheFirmwareFile() throws Exception {
        ImiDevice device = openDevice(ImiDevice.ImiStreamType.DEPTH);
        File image = File.createTempFile("firmware", ".bin");
        try {
            Files.write(image.toPath(), new byte[10000]);
            ImiUpgradeRomPath path = new ImiUpgradeRomPath();
            path.setFwRomPath(image.getPath());
            assertEquals(0, device.startUpgradeOffLine(path));
            awaitStep("UPGRADE_SUCCESS 100");
        } finally {
            // The temporary image is removed even if the upgrade fails or times out.
            image.delete();
        }
        // 10000 bytes go up in blocks of 4096
        assertEquals(List.of("UPGRADE_START 0", "UPLOADBLOCK_START 0", "UPLOADBLOCK_UPLOADING 40",
                "UPLOADBLOCK_UPLOADING 80", "UPLOADBLOCK_UPLOADING 100", "UPLOADBLOCK_SUCCESS 100", "CHECK_START 0",
                "CHECK_CHECKING 50", "CHECK_CHECKING 100", "CHECK_SUCCESS 100", "UPGRADE_SUCCESS 100"), steps);
        assertEquals(4, device.getVersions().getFwRevision());
    }

    @Test
    public void upgradeNeedsAnOpenDeviceAndThenAnInitializedSdk() {
        ImiDevice device = ImiDevice.getInstance();
        ImiUpgradeRomPath path = new ImiUpgradeRomPath("firmware.bin", "", "");
        int notOpen = ImiErrorCode.IMI_NOT_OPEN.toNative();
        // setUpgradeChannelCode is left out here because it checks only SDK initialisation, not
        // whether the device is open.
        assertEquals(notOpen, device.requestUpgrade());
        assertEquals(notOpen, device.startUpgrade());
        assertEquals(notOpen, device.startUpgradeOffLine(path));

        // without the SDK, that is reported before the device not being open
        ImiNect.destroy();
        // Every upgrade method tests ImiNect.isInitialized before the open flag, so all four now
        // return this code.
        int notInitialized = ImiErrorCode.IMI_NOT_INITIALIZED.toNative();
        assertEquals(notInitialized, device.setUpgradeChannelCode("beta"));
        assertEquals(notInitialized, device.requestUpgrade());
        assertEquals(notInitialized, device.startUpgrade());
        assertEquals(notInitialized, device.startUpgradeOffLine(path));
        // No refused call reaches the listener.
        assertEquals(List.of(), steps);
    }

    @Test
    public void upgradeRejectsAnEmptyChannelCodeAndAMissingFirmwareFile() throws Exception {
        ImiDevice device = openDevice(ImiDevice.ImiStreamType.DEPTH);
        // An empty code fails the TextUtils.isEmpty check before any native call.
        assertEquals(ImiErrorCode.IMI_INVALID_PARAM.toNative(), device.setUpgradeChannelCode(""));
        String missing = new File("no-such-firmware.bin").getAbsolutePath();
        assertEquals(ImiErrorCode.IMI_NOT_FOUND.toNative(),
                device.startUpgradeOffLine(new ImiUpgradeRomPath(missing, "", "")));
        // A missing file still produces one failure callback, whose message names the absolute
        // path.
        assertEquals(List.of("UPGRADE_FAILED 0 PACKAGE_NOT_EXIST"), steps);
        assertTrue(messages.get(0), messages.get(0).contains(missing));
    }
}
