/*
 * Holds device capability data: three rectangles, each a top-left corner with width and height,
 * keyed by 28, 60 and 100 cm, plus five feature flags. Fields are package-private with public
 * getters only, so only code in this package can assign them; untouched fields read 0 or false.
 */
package com.drarelio.api.iminect;

public class ImiSupportCapacity {
    /**
     * One rectangle per distance; its right edge is topLeftX + width, so topLeftX 10 and width 200
     * give 210, and its bottom edge likewise is topLeftY + height.
     */
    int fov_arear_28cm_topLeftX;
    int fov_arear_28cm_topLeftY;
    int fov_arear_28cm_width;
    int fov_arear_28cm_height;
    int fov_arear_60cm_topLeftX;
    int fov_arear_60cm_topLeftY;
    int fov_arear_60cm_width;
    int fov_arear_60cm_height;
    int fov_arear_100cm_topLeftX;
    int fov_arear_100cm_topLeftY;
    int fov_arear_100cm_width;
    int fov_arear_100cm_height;
    /**
     * Capability flags; each stays false unless assigned, and is read through the is... getters
     * below.
     */
    boolean bSupportColorDepthIr;
    boolean bSupportOutdoorMode;
    boolean bSupportScanCodeMode;
    boolean bSupportReset;
    boolean bSupportFloodIr;

    public int getFovArear28cmTopLeftX() {
        return fov_arear_28cm_topLeftX;
    }

    public int getFovArear28cmTopLeftY() {
        return fov_arear_28cm_topLeftY;
    }

    public int getFovArear28cmWidth() {
        return fov_arear_28cm_width;
    }

    public int getFovArear28cmHeight() {
        return fov_arear_28cm_height;
    }

    public int getFovArear60cmTopLeftX() {
        return fov_arear_60cm_topLeftX;
    }

    public int getFovArear60cmTopLeftY() {
        return fov_arear_60cm_topLeftY;
    }

    public int getFovArear60cmWidth() {
        return fov_arear_60cm_width;
    }

    public int getFovArear60cmHeight() {
        return fov_arear_60cm_height;
    }

    public int getFovArear100cmTopLeftX() {
        return fov_arear_100cm_topLeftX;
    }

    public int getFovArear100cmTopLeftY() {
        return fov_arear_100cm_topLeftY;
    }

    public int getFovArear100cmWidth() {
        return fov_arear_100cm_width;
    }

    public int getFovArear100cmHeight() {
        return fov_arear_100cm_height;
    }

    public boolean isSupportColorDepthIr() {
        return bSupportColorDepthIr;
    }

    public boolean isSupportOutdoorMode() {
        return bSupportOutdoorMode;
    }

    public boolean isSupportScanCodeMode() {
        return bSupportScanCodeMode;
    }

    public boolean isSupportReset() {
        return bSupportReset;
    }

    public boolean isSupportFloodIr() {
        return bSupportFloodIr;
    }
}
