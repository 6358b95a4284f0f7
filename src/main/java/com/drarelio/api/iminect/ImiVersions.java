/*
 * Holds the version numbers and version strings reported for one device, covering the SDK, the
 * firmware, the fwAp firmware set, the hardware and the colour-camera and bridge firmware strings,
 * and exposes them only through read-only getters.
 */
package com.drarelio.api.iminect;

/**
 * Fields are package-private with no constructor or setters. Code in this package fills them, such
 * as NativeMethods.imiGetVersion. Until then ints read 0 and the strings read null.
 */
public class ImiVersions {
    /**
     * Native code can reach these fields only through JNI lookups by name and type, so a renamed
     * or retyped field would no longer be found when imiGetVersion fills the object.
     */
    int sdkMajor;
    int sdkMinor;
    int sdkRevision;
    int fwMajor;
    int fwMinor;
    int fwRevision;
    int fwApmajor;
    int fwApminor;
    int fwApversion;
    int hwHardware;
    int hwChip;
    int hwApHardware;
    String hwVersion;
    String uvc_color_Version;
    String bridge_fw_version;

    public int getSdkMajor() {
        return sdkMajor;
    }

    public int getSdkMinor() {
        return sdkMinor;
    }

    public int getSdkRevision() {
        return sdkRevision;
    }

    public int getFwMajor() {
        return fwMajor;
    }

    public int getFwMinor() {
        return fwMinor;
    }

    public int getFwRevision() {
        return fwRevision;
    }

    public int getFwApmajor() {
        return fwApmajor;
    }

    public int getFwApminor() {
        return fwApminor;
    }

    public int getFwApversion() {
        return fwApversion;
    }

    public int getHwHardware() {
        return hwHardware;
    }

    public int getHwChip() {
        return hwChip;
    }

    public int getHwApHardware() {
        return hwApHardware;
    }

    public String getHwVersion() {
        return hwVersion;
    }

    /**
     * The public name differs from the snake_case field it returns; rename only the getter.
     */
    public String getUvcColorVersion() {
        return uvc_color_Version;
    }

    public String getBridgeFwVersion() {
        return bridge_fw_version;
    }
}
