package com.weldero.msater.utils.rom;

import android.os.Build;

/**
 * 判断手机系统: which vendor ROM the device runs, to pick the vendor push channel.
 * "Primary" is the Huawei channel (token kept in BaseApplication.cityName, phone_type "1"),
 * "secondary" the Xiaomi one (regId in BaseApplication.districtName, phone_type "2").
 */
public class DeviceRomUtils {

    public static boolean isMiui() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isEmui() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isHuaweiRom() {
        return isEmui();
    }

    public static boolean isXiaomiRom() {
        return isMiui();
    }

    public static boolean isPrimaryRom() {
        return isHuaweiRom();
    }

    public static boolean isSecondaryRom() {
        return isXiaomiRom();
    }
}
