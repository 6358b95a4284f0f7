/*
 * Carries three firmware image paths as plain mutable strings, filled either by setters or by one
 * of two constructors.
 */
package com.drarelio.api.iminect;

public class ImiUpgradeRomPath {

    private String fw_RomPath;
    private String uvc_color_RomPath;
    private String bridge_fw_RomPath;

    public String getFwRomPath() {
        return fw_RomPath;
    }

    public String getUvcColorRomPath() {
        return uvc_color_RomPath;
    }

    public String getBridgeFwRomPath() {
        return bridge_fw_RomPath;
    }

    public void setFwRomPath(String fw_rompath) {
        this.fw_RomPath = fw_rompath;
    }

    public void setUvcColorRomPath(String uvc_color_rompath){
        this.uvc_color_RomPath = uvc_color_rompath;
    }

    public void setBridgeFwRomPath(String bridge_fw_rompath){
        this.bridge_fw_RomPath = bridge_fw_rompath;
    }

    /**
     * Defaults each path to an empty string, so after this constructor the getters return no null
     * for an unset path; a setter can still store null.
     */
    public ImiUpgradeRomPath(){
        fw_RomPath = "";
        uvc_color_RomPath = "";
        bridge_fw_RomPath = "";
    }

    /**
     * Stores the arguments as given, with no null or empty check.
     */
    public ImiUpgradeRomPath(String fw_rompath, String uvc_color_rompath, String bridge_fw_rompath){
        this.fw_RomPath = fw_rompath;
        this.uvc_color_RomPath = uvc_color_rompath;
        this.bridge_fw_RomPath = bridge_fw_rompath;
    }

}
