/*
 * Names integer property identifiers as compile-time constants, grouped loosely by prefix but not
 * sorted by value. The values are plain ints, the same type as the int propertyId parameters of
 * the device and camera property calls in NativeMethods. Because they are static final primitives,
 * the Java compiler copies each value into the classes that use it, so a changed number here only
 * reaches those callers once they are recompiled.
 */
package com.drarelio.api.iminect;

/**
 * Holds only constants and no state. Every value in it is distinct, so a number seen in a log maps
 * back to at most one name here. The numbers have gaps, so code must not loop over a numeric range
 * to list them.
 */
public class ImiPropertIds {
    public static final int IMI_PROPERTY_GENERAL_SERIAL_NUMBER = 1;
    public static final int IMI_PROPERTY_IR_DIST = 7;
    public static final int IMI_PROPERTY_IMAGE_REGISTRATION = 3;
    public static final int IMI_PROPERTY_RESET_DEVICE = 6;
    public static final int IMI_PROPERTY_DEVICE_SWITCH_POWER = 9;
    public static final int IMI_PROPERTY_IMAGE_MIRROR = 19;
    public static final int IMI_PROPERTY_IMAGE_INTRINSIC_PARAMS = 29;
    public static final int IMI_PROPERTY_DEPTH_HOLE_FILTER = 51;
    public static final int IMI_PROPERTY_DEPTH_MIRROR = 52;
    public static final int IMI_PROPERTY_DEPTH_INTRINSIC_PARAMS = 54;
    public static final int IMI_PROPERTY_DEPTH_DENOISE = 55;
    public static final int IMI_PROPERTY_IR_MIRROR = 4165;
    public static final int IMI_PROPERTY_IR_INTRINSIC_PARAMS = 96;
    public static final int IMI_PROPERTY_SKELETON_MIRROR = 65;
    public static final int IMI_PROPERTY_SKELETON_USER_SELECTOR_MODE = 83;
    public static final int IMI_PROPERTY_SKELETON_SELECT_TRACK_USER = 84;
    public static final int IMI_PROPERTY_SKELETON_UNSELECT_TRACK_USER = 85;
    public static final int IMI_PROPERTY_SKELETON_CALIBRATION = 87;
    public static final int IMI_PROPERTY_GROUND_EQUATION = 112;
    public static final int IMI_PROPERTY_GROUND_CLEANUP = 113;
    public static final int IMI_PROPERTY_LD_OPERATE = 128;
    public static final int IMI_PROPERTY_FLOODLIGHT = 144;
    public static final int IMI_PROPERTY_LASER_SAFETY_MODE = 153;
    /**
     * The run from here to IMI_PROPERTY_IR_ENABLE covers 256 to 266 but skips 264, so no constant
     * in this class has the value 264.
     */
    public static final int IMI_PROPERTY_SAFETY_DIST = 256;
    public static final int IMI_PROPERTY_LIGHT_THRESHOLD = 257;
    public static final int IMI_PROPERTY_AMBIENT_LIGHT_MODE = 258;
    public static final int IMI_PROPERTY_REAL_SAFETY_DIST = 259;
    public static final int IMI_PROPERTY_REAL_LIGHT_THRESHOLD = 260;
    public static final int IMI_PROPERTY_DEPTH_IR_MIRROR = 261;
    public static final int IMI_PROPERTY_ROTATE_TRANS_INTRINSIC_PARAMS = 262;
    public static final int IMI_PROPERTY_IR_RECT = 263;
    public static final int IMI_PROPERTY_CAMERA_PARAMS_4_USER = 265;
    public static final int IMI_PROPERTY_IR_ENABLE = 266;
    public static final int IMI_PROPERTY_DEVICE_TEMPERATURE = 4194;
    /**
     * The IMI_CAM_PROPERTY_ names fall into two separate runs, 160 to 164 and 766 to 782.
     * Constants with other prefixes lie numerically between those runs.
     */
    public static final int IMI_CAM_PROPERTY_COLOR_AE_MODE = 160;
    public static final int IMI_CAM_PROPERTY_COLOR_EXPOSURE_ABSOLUTE_TIME = 161;
    public static final int IMI_CAM_PROPERTY_COLOR_BACKLIGHT_COMPENSATION = 162;
    public static final int IMI_CAM_PROPERTY_COLOR_EXPOSURE_ABSOLUTE_TIME_MAX = 163;
    public static final int IMI_CAM_PROPERTY_COLOR_EXPOSURE_ABSOLUTE_TIME_MIN = 164;
    public static final int IMI_CAM_PROPERTY_COLOR_FOCUS_ABS_MAX = 766;
    public static final int IMI_CAM_PROPERTY_COLOR_FOCUS_ABS_MIN = 767;
    public static final int IMI_CAM_PROPERTY_COLOR_FOCUS_AUTO = 768;
    public static final int IMI_CAM_PROPERTY_COLOR_FOCUS_ABS = 769;
    public static final int IMI_CAM_PROPERTY_COLOR_IRIS_ABS = 770;
    public static final int IMI_CAM_PROPERTY_COLOR_ZOOM_ABS = 771;
    public static final int IMI_CAM_PROPERTY_COLOR_PAN_ABS = 772;
    public static final int IMI_CAM_PROPERTY_COLOR_TILT_ABS = 773;
    public static final int IMI_CAM_PROPERTY_COLOR_ROLL_ABS = 774;
    public static final int IMI_CAM_PROPERTY_COLOR_BRIGHTNESS = 775;
    public static final int IMI_CAM_PROPERTY_COLOR_CONTRAST = 776;
    public static final int IMI_CAM_PROPERTY_COLOR_GAIN = 777;
    public static final int IMI_CAM_PROPERTY_COLOR_HUE = 778;
    public static final int IMI_CAM_PROPERTY_COLOR_SATURATION = 779;
    public static final int IMI_CAM_PROPERTY_COLOR_SHARPNESS = 780;
    public static final int IMI_CAM_PROPERTY_COLOR_GAMMA = 781;
    public static final int IMI_CAM_PROPERTY_COLOR_WHITE_BALANCE_TEMPERATURE = 782;
    /**
     * It is declared last, but its value lies between the two IMI_CAM_PROPERTY_ runs, so
     * declaration order here says nothing about numeric order.
     */
    public static final int IMI_PROPERTY_IR_AE_SWITCH = 1513;
}
