/*
 * Mutable settings bundle that names a driver kind, a network listen port and a record file path.
 * It is created with defaults or with all three values, and changed through setters.
 */
package com.drarelio.api.iminect;

public class ImiDriverInfo {
    private ImiDriverType driverType;
    private int netListenPort;
    private String recordFilePath;

    public ImiDriverType getDriverType() {
        return driverType;
    }

    public void setDriverType(ImiDriverType driverType) {
        this.driverType = driverType;
    }

    public int getNetListenPort() {
        return netListenPort;
    }

    public void setNetListenPort(int netListenPort) {
        this.netListenPort = netListenPort;
    }

    public String getRecordFilePath() {
        return recordFilePath;
    }

    public void setRecordFilePath(String recordFilePath) {
        this.recordFilePath = recordFilePath;
    }

    /**
     * Defaults are the NONE driver, port 0 and an empty path, so no field is null after this
     * constructor.
     */
    public ImiDriverInfo(){
        this.driverType = ImiDriverType.IMI_DRIVER_NONE;
        this.netListenPort = 0;
        this.recordFilePath = "";
    }

    /**
     * Values are stored as given with no checks, so a null type or path, or any int port, is
     * accepted.
     */
    public ImiDriverInfo(ImiDriverType driverType, int netListenPort, String recordFilePath) {
        this.driverType = driverType;
        this.netListenPort = netListenPort;
        this.recordFilePath = recordFilePath;
    }
}
