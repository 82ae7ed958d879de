/*
 * Lists system function switches, each carrying an int index, and sends them across a Parcel as
 * that int alone. writeToParcel writes the index and CREATOR reads it back as a position in
 * values(). This round trip holds only while each constant's index equals its declaration
 * position, which is true for every constant from 0 to 53.
 */
package com.prilevik.tobservice.enums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description:系统功能相关开关
 */
public enum PBS_SystemFunctionSwitchEnum implements Parcelable {
    SFS_USB(0),
    SFS_AUTOSLEEP(1),
    SFS_SCREENON_CHARGING(2),
    SFS_OTG_CHARGING(3),
    SFS_RETURN_MENU_IN_2DMODE(4),
    SFS_COMBINATION_KEY(5),
    SFS_CALIBRATION_WITH_POWER_ON(6),
    SFS_SYSTEM_UPDATE(7),
    SFS_CAST_SERVICE(8),
    SFS_EYE_PROTECTION(9),
    SFS_SECURITY_ZONE_PERMANENTLY(10),
    SFS_GLOBAL_CALIBRATION(11),
    SFS_Auto_Calibration(12),
    SFS_USB_BOOT(13),
    SFS_VOLUME_UI(14),
    SFS_CONTROLLER_UI(15),
    SFS_NAVGATION_SWITCH(16),
    SFS_SHORTCUT_SHOW_RECORD_UI(17),
    SFS_SHORTCUT_SHOW_FIT_UI(18),
    SFS_SHORTCUT_SHOW_CAST_UI(19),
    SFS_SHORTCUT_SHOW_CAPTURE_UI(20),

    /**
     * The deprecated switches still hold positions 21 and 22. Removing them would shift every
     * later ordinal away from its index and break CREATOR.
     */
    @Deprecated
    SFS_STOP_MEM_INFO_SERVICE(21),
    @Deprecated
    SFS_START_APP_BOOT_COMPLETED(22),   //启动样列应用开关

    SFS_USB_FORCE_HOST(23),  //USB常驻Host模式

    SFS_SET_DEFAULT_SAFETY_ZONE(24),       //设置默认安全线
    SFS_ALLOW_RESET_BOUNDARY(25),          //外部应用设置重绘安全区域
    SFS_BOUNDARY_CONFIRMATION_SCREEN(26),  //启动安全区域确认画面开关
    SFS_LONG_PRESS_HOME_TO_RECENTER(27),   //长按Home时是否回零
    SFS_POWER_CTRL_WIFI_ENABLE(28),        //呼吸灯模式下，是否控制WiFi的开关
    SFS_WIFI_DISABLE(29),                  //WiFi开关
    SFS_SIX_DOF_SWITCH(30),                //6DoF开关
    SFS_INVERSE_DISPERSION(31),            //逆畸变开关
    SFS_LOGCAT(32),                        //日志管理开关
    SFS_PSENSOR(33),                       //PSensor开关
    SFS_SYSTEM_UPDATE_OTA(34),
    SFS_SYSTEM_UPDATE_APP(35),
    SFS_SHORTCUT_SHOW_WLAN_UI(36),
    SFS_SHORTCUT_SHOW_BOUNDARY_UI(37),
    SFS_SHORTCUT_SHOW_BLUETOOTH_UI(38),
    SFS_SHORTCUT_SHOW_CLEAN_TASK_UI(39),
    SFS_SHORTCUT_SHOW_IPD_ADJUSTMENT_UI(40),
    SFS_SHORTCUT_SHOW_POWER_UI(41),
    SFS_SHORTCUT_SHOW_EDIT_UI(42),            //PUI长按home键编辑界面的开关
    SFS_BASIC_SETTING_APP_LIBRARY_UI(43),     //首选项中应用列表的显示开关
    SFS_BASIC_SETTING_SHORTCUT_UI(44),        //快捷设置中应用列表的显示开关
    SFS_LED_FLASHING_WHEN_SCREEN_OFF(45),     //LED息屏后呼吸灯的开关
    SFS_BASIC_SETTING_CUSTOMIZE_SETTING_UI(46),   //首选项中定制化设置入口开关
    SFS_BASIC_SETTING_SHOW_APP_QUIT_CONFIRM_DIALOG(47),   //是否显示应用退出二次确认框
    SFS_BASIC_SETTING_KILL_BACKGROUND_VR_APP(48),   //当切换VR应用到前台时，是否主动杀掉后台VR应用

    SFS_BASIC_SETTING_SHOW_CAST_NOTIFICATION(49),   //是否显示投屏notification
    SFS_AUTOMATIC_IPD(50),                  //自动IPD开关
    SFS_QUICK_SEETHROUGH_MODE(51),          //一键切换透视模式开关
    SFS_HIGN_REFERSH_MODE(52),
    /**
     * A new switch has to be added here, at the end, with index 54, so that its index keeps
     * matching its ordinal.
     */
    SFS_SEETHROUGH_APP_KEEP_RUNNING(53)
   ;

    /**
     * This is the value sent across processes. It matches the ordinal, for example
     * SFS_WIFI_DISABLE is 29.
     */
    private int index;

    PBS_SystemFunctionSwitchEnum(int index) {
        this.index = index;
    }

    PBS_SystemFunctionSwitchEnum(Parcel in) {
        index = in.readInt();
    }

    public static final Creator<PBS_SystemFunctionSwitchEnum> CREATOR = new Creator<PBS_SystemFunctionSwitchEnum>() {
        @Override
        public PBS_SystemFunctionSwitchEnum createFromParcel(Parcel in) {
            //根据索引返回枚举值
            return values()[in.readInt()];
        }

        @Override
        public PBS_SystemFunctionSwitchEnum[] newArray(int size) {
            return new PBS_SystemFunctionSwitchEnum[size];
        }
    };

    public int getIndex() {
        return index;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the index is written, and the flags are ignored.
        dest.writeInt(index);
    }

    public void readFromParcel(Parcel in) {
        index = in.readInt();
    }
}
