/*
 * Relays firmware upgrade progress to one static listener. onUpgradeStepPromptUser takes raw int
 * status and error codes, converts them with the nested enums' fromNative, and passes them with
 * the progress and message to the registered listener. The listener is class-wide, and each set
 * call replaces the previous one.
 */
package com.drarelio.api.iminect;

import java.util.NoSuchElementException;

public class ImiUpgrade{
    public interface UpgradeCheckedListener {
        void onUpgradeStepPrompt(UpgradeStatus promptStatus, float progress, UpgradeErrCode errCode, String errMsg);
    }

    /**
     * Passing null turns the relay off; later prompts are then dropped.
     */
    public static void setUpgradeCheckedListener(UpgradeCheckedListener listener){
        mUpgradeCheckedListener = listener;
    }

    /**
     * Private and static, so Java callers outside this class cannot reach it. Conversion happens
     * only when a listener is set, so without one an unknown code never throws.
     */
    private static void onUpgradeStepPromptUser(int promptID,float progress,int errCode,String msg){
        if(mUpgradeCheckedListener != null){
            mUpgradeCheckedListener.onUpgradeStepPrompt(UpgradeStatus.fromNative(promptID),progress,UpgradeErrCode.fromNative(errCode),msg );
        }
    }

    public enum UpgradeStatus {
        IMI_DOWNLOAD_START(0),
        IMI_DOWNLOADING(1),
        IMI_DOWNLOAD_SUCCESS(2),
        IMI_DOWNLOAD_FAILED(3),

        IMI_UPGRADE_START(4),

        IMI_UPLOADBLOCK_START(5),
        IMI_UPLOADBLOCK_UPLOADING(6),
        IMI_UPLOADBLOCK_SUCCESS(7),
        IMI_UPLOADBLOCK_FAILED(8),

        IMI_CHECK_START(9),
        IMI_CHECK_CHECKING(10),
        IMI_CHECK_SUCCESS(11),
        IMI_CHECK_FAILED(12),

        IMI_UPGRADE_SUCCESS(13),
        IMI_UPGRADE_SUCCESS_NEED_REBOOT(14),
        IMI_UPGRADE_FAILED(15),
        ;

        public int toNative(){
            return mValue;
        }

        /**
         * Unlike ImiRotationAngle, an unmatched code throws NoSuchElementException: fromNative(16)
         * throws, while fromNative(14) gives IMI_UPGRADE_SUCCESS_NEED_REBOOT.
         */
        public static UpgradeStatus fromNative(int value){
            for(UpgradeStatus type : values()){
                if(type.mValue == value){
                    return type;
                }
            }

            throw new NoSuchElementException();
        }

        private UpgradeStatus(int value){
            this.mValue = value;
        }

        private final int mValue;
    }

    public enum UpgradeErrCode {
        /**
         * Values run from -11 to 5 but skip -7, so fromNative(-7) throws NoSuchElementException
         * like any other unmatched code.
         */
        IMI_UPGRADEERR_VERSION_NOT_CORRECT(-11),
        IMI_UPGRADEERR_SN_NOT_CORRECT(-10),
        IMI_UPGRADEERR_NOT_CONNECT_NET(-9),
        IMI_UPGRADEERR_NOT_SUPPORT(-8),
        IMI_UPGRADEERR_NOT_FOUND(-6),
        IMI_UPGRADEERR_NOT_OPEN(-5),
        IMI_UPGRADEERR_CHECK_UPGRADEINFO_FAILED(-4),
        IMI_UPGRADEERR_NO_NEED_UPGRADE(-3),
        IMI_UPGRADEERR_DEVICE_UPGRADE_DISABLED(-2),
        IMI_UPGRADEERR_NOT_INIT(-1),
        IMI_UPGRADEERR_OK(0),
        IMI_UPGRADEERR_DOWNLOAD_FAILED(1),
        IMI_UPGRADEERR_PACKAGE_NOT_EXIST(2),
        IMI_UPGRADEERR_UPLOADBLOCK_FAILED(3),
        IMI_UPGRADEERR_CHECK_FAILED(4),
        IMI_UPGRADEERR_DEVICE_DISCONNECT(5),
        ;

        public int toNative(){
            return mValue;
        }

        public static UpgradeErrCode fromNative(int value){
            for(UpgradeErrCode type : values()){
                if(type.mValue == value){
                    return type;
                }
            }

            throw new NoSuchElementException();
        }

        private UpgradeErrCode(int value){
            this.mValue = value;
        }

        private final int mValue;
    }

    /**
     * Static, so one listener serves all upgrade prompts; it starts null, which makes prompts
     * no-ops until one is set.
     */
    private static UpgradeCheckedListener mUpgradeCheckedListener = null;
}
