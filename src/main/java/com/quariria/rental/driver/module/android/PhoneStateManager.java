/*
 * Reads the device's own line number from TelephonyManager and returns it with the +82 country
 * code replaced by a leading 0.
 */
package com.quariria.rental.driver.module.android;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneStateManager {

    private Context context;

    private PhoneStateManager(Context context) {
        this.context = context;
    }

    public static PhoneStateManager createInstance(Context context) {
        return new PhoneStateManager(context);
    }


    /**
     * 호스트폰 번호 불러오기
     */
    public String getHostPhoneNum() {
        // Starts empty, so any exception (a missing permission, or a null number hitting replace)
        // returns "" instead of throwing.
        String phoneNum = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Example: +821012345678 becomes 01012345678.
            phoneNum = telephonyManager.getLine1Number().replace("+82", "0");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phoneNum;
    }
}
