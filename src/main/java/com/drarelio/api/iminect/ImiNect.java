package com.drarelio.api.iminect;

/**
 * The SDK's entry: initialize it before any ImiDevice call and destroy it at the end.
 */
public class ImiNect {
    private static boolean m_initialized = false;
    /** The camera is driven over USB unless the app picks a file or network source here. */
    private static ImiDriverInfo m_driverInfo = new ImiDriverInfo(ImiDriverType.IMI_DRIVER_USB, 0, "");
    /** Directory of the native side's configuration data; null means the app's files directory. */
    private static String m_configureDataPath = null;

    /**
     * Loads the native library and initializes it.
     * @return the native status, 0 on success.
     */
    public static synchronized int initialize() {
        System.loadLibrary("iminect");
        int ret = NativeMethods.checkReturnStatus(NativeMethods.imiInitialize());
        m_initialized = (ret == ImiErrorCode.IMI_OK.toNative());
        return ret;
    }

    public static boolean isInitialized() {
        return m_initialized;
    }

    public static synchronized void destroy() {
        if (m_initialized) {
            NativeMethods.imiDestroy();
            m_initialized = false;
        }
    }

    public static ImiDriverInfo get_DriverInfo() {
        return m_driverInfo;
    }

    public static String getConfigureDataPath() {
        return m_configureDataPath;
    }
}
