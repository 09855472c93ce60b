/*
 * Maps the SIM's MCC+MNC code, read from TelephonyManager, to a carrier name.
 */
package com.weltario.extremspeedup.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.weltario.extremspeedup.App;

/**
 * 手机卡信息工具类
 */
public class PhoneUtils {

    /**
     * 按 MCC+MNC 获取运营商名称，未知时返回运营商代码
     */
    public static String getSimOperatorByMnc() {
        TelephonyManager tm = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // getSimOperator gives the MCC and MNC digits as one string.
        String operator = tm != null ? tm.getSimOperator() : null;
        if (operator == null) {
            return "";
        }
        // Several codes share one name. Any code not listed, including an empty one, is returned
        // unchanged.
        switch (operator) {
            case "46000":
            case "46002":
            case "46007":
            case "46020":
                return "中国移动";
            case "46001":
            case "46006":
            case "46009":
                return "中国联通";
            case "46003":
            case "46005":
            case "46011":
                return "中国电信";
            default:
                return operator;
        }
    }
}
