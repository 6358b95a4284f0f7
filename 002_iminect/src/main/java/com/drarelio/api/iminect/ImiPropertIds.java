package com.drarelio.api.iminect;

/**
 * Property IDs mix decimal and hex literals; every value here is distinct, and a new ID must not
 * repeat one, so compare in one base, e.g. 0x0100 is 256 and 0xA0 is 160.
 */
public class ImiPropertIds {
	public static final int IMI_PROPERTY_GENERAL_SERIAL_NUMBER = 1; 	 /**< @brief 序列号 只读 */
	public static final int IMI_PROPERTY_IMAGE_REGISTRATION = 3; 		 /**< @brief 彩图配准深度 */
	public static final int IMI_PROPERTY_RESET_DEVICE = 6; 				 /**< @brief 复位命令 */
	public static final int IMI_PROPERTY_IR_DIST = 7; 				     /**< @brief 设备距离值（以IR亮度为基础，在不同距离下，亮度的变化值） */
	public static final int IMI_PROPERTY_DEVICE_SWITCH_POWER = 9; 		 /**< @brief int -关闭或者打开设备 0 打开 1 关闭 */
	public static final int IMI_PROPERTY_IMAGE_MIRROR = 19; 			 /**< @brief bool型 彩图水平镜像关闭或者打开属性 */
	public static final int IMI_PROPERTY_IMAGE_INTRINSIC_PARAMS = 29;	 /**< @brief 彩色相机内参矩阵（最新校准） 只读 */
	public static final int IMI_PROPERTY_DEPTH_HOLE_FILTER = 51; 		 /**< @brief 深度补洞开关 */
	public static final int IMI_PROPERTY_DEPTH_MIRROR = 52; 			 /**< @brief 深度图像水平镜像关闭或者打开属性 */
	public static final int IMI_PROPERTY_DEPTH_INTRINSIC_PARAMS = 54; 	 /**< @brief 深度相机内参矩阵（最新校准） 只读 */
	public static final int IMI_PROPERTY_DEPTH_DENOISE = 55; 	 	     /**< @brief 深度去噪开关，默认打开后，可以在无用户时还得到无噪音的深度图。 */

	/**
	 * 4165 is 0x1045, far above every other ID; it sits with IR_INTRINSIC_PARAMS (96) by topic,
	 * not by value.
	 */
	public static final int IMI_PROPERTY_IR_MIRROR = 4165; 				 /**< @brief IR图像水平镜像关闭或者打开属性 */
	public static final int IMI_PROPERTY_IR_INTRINSIC_PARAMS = 96; 		 /**< @brief IR 相机内参矩阵（最新校准） 只读 */

	public static final int IMI_PROPERTY_SKELETON_MIRROR = 65; 		     /**< @brief 骨架顶视图情况下，是否水平镜像 **可读可写 */
	public static final int IMI_PROPERTY_SKELETON_USER_SELECTOR_MODE = 83;	 /**< @brief 开启追踪用户模式 0 关闭 1 开启 **可读可写 */
	public static final int IMI_PROPERTY_SKELETON_SELECT_TRACK_USER = 84;  	 /**< @brief 选择用户的trackid  **可读可写 */
	public static final int IMI_PROPERTY_SKELETON_UNSELECT_TRACK_USER = 85;	 /**< @brief 设置的用户的trackid **可读可写  */
	public static final int IMI_PROPERTY_SKELETON_CALIBRATION = 87;          /**< @brief 强制冻结场景地面 */ 

	public static final int IMI_PROPERTY_GROUND_EQUATION = 112;         	 /**< @brief 当前地面平面方程 只读 如下表示 地面平面方程，A*x + B*y +C*z + D = 0 double[4] 为A,B,C,D的值 只读 */
    public static final int IMI_PROPERTY_GROUND_CLEANUP = 113;               /**< @brief 清除场景地面, 可读可写 */

	public static final int IMI_PROPERTY_LD_OPERATE = 128;                   /**< @brief 激光开关 */
	public static final int IMI_PROPERTY_FLOODLIGHT = 144;                   /**< @brief 补光灯开关 */

    /**
     * 153 is the last decimal ID in this run; the hex IDs that follow start at 256.
     */
    public static final int IMI_PROPERTY_LASER_SAFETY_MODE = 153;
    /**
     * 0x0100 to 0x0105 are 256 to 261 in a contiguous run; the next unused value in it is 0x0106.
     */
    public static final int IMI_PROPERTY_SAFETY_DIST = 0x0100;
    public static final int IMI_PROPERTY_LIGHT_THRESHOLD = 0x0101;
    public static final int IMI_PROPERTY_AMBIENT_LIGHT_MODE = 0x0102;
    public static final int IMI_PROPERTY_REAL_SAFETY_DIST = 0x0103;
    public static final int IMI_PROPERTY_REAL_LIGHT_THRESHOLD = 0x0104;

    public static final int IMI_PROPERTY_DEPTH_IR_MIRROR = 0x0105;

    /**
     * 0xA0 to 0xA2 are 160 to 162, numerically between LASER_SAFETY_MODE (153) and SAFETY_DIST
     * (256).
     */
    public static final int IMI_CAM_PROPERTY_COLOR_AE_MODE = 0xA0;     			// 自动曝光模式
	public static final int IMI_CAM_PROPERTY_COLOR_EXPOSURE_ABSOLUTE_TIME = 0xA1;
	public static final int IMI_CAM_PROPERTY_COLOR_BACKLIGHT_COMPENSATION = 0xA2;

	/**
	 * 0x0301 to 0x030E are 769 to 782 without gaps; the next unused value in this run is 0x030F
	 * (783).
	 */
	public static final int IMI_CAM_PROPERTY_COLOR_FOCUS_ABS = 0x0301; 		  /**< @brief 彩色相机焦点绝对值 */
	public static final int IMI_CAM_PROPERTY_COLOR_IRIS_ABS = 0x0302; 		  /**< @brief 彩色相机虹膜绝对值 */
	public static final int IMI_CAM_PROPERTY_COLOR_ZOOM_ABS = 0x0303; 		  /**< @brief 彩色相机变焦绝对值 */
	public static final int IMI_CAM_PROPERTY_COLOR_PAN_ABS = 0x0304; 		  /**< @brief 彩色相机左右旋转绝对值 */
	public static final int IMI_CAM_PROPERTY_COLOR_TILT_ABS = 0x0305; 		  /**< @brief 彩色相机上下旋转绝对值 */
	public static final int IMI_CAM_PROPERTY_COLOR_ROLL_ABS = 0x0306; 		  /**< @brief 彩色相机滚动绝对值 */
	public static final int IMI_CAM_PROPERTY_COLOR_BRIGHTNESS = 0x0307; 	  /**< @brief 彩色相机亮度 */
	public static final int IMI_CAM_PROPERTY_COLOR_CONTRAST = 0x0308; 		  /**< @brief 彩色相机对比度 */
	public static final int IMI_CAM_PROPERTY_COLOR_GAIN = 0x0309; 		      /**< @brief 彩色相机增益 */
	public static final int IMI_CAM_PROPERTY_COLOR_HUE = 0x030A; 		      /**< @brief 彩色相机色相 */
	public static final int IMI_CAM_PROPERTY_COLOR_SATURATION = 0x030B; 	  /**< @brief 彩色相机饱和度 */
	public static final int IMI_CAM_PROPERTY_COLOR_SHARPNESS = 0x030C; 		  /**< @brief 彩色相机锐度 */
	public static final int IMI_CAM_PROPERTY_COLOR_GAMMA = 0x030D; 		      /**< @brief 彩色相机伽马值 */
	public static final int IMI_CAM_PROPERTY_COLOR_WHITE_BALANCE_TEMPERATURE = 0x030E;  /**< @brief 彩色相机白平衡温度 */

	

}
