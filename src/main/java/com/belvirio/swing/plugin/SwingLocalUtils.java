/*
 * Builds a locale string from the activity's configured language and the country the device is in.
 * Call init once to settle the country; getLocale then reads the language afresh on each call, so
 * en with JP gives en_JP.
 */
package com.belvirio.swing.plugin;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class SwingLocalUtils {

    private Activity mActivity;
    private String mCountry;

    public SwingLocalUtils(Activity activity) {
        mActivity = activity;
    }

    // The country the device is in: the mobile network's, else the SIM's, else the configuration's.
    public void init() {
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            mCountry = telephonyManager.getNetworkCountryIso();
        }catch (Exception e){}
        if (TextUtils.isEmpty(mCountry)) {
            mCountry = DeviceUtils.getCountryIso(mActivity);
        }
        if (TextUtils.isEmpty(mCountry)) {
            mCountry = mActivity.getResources().getConfiguration().locale.getCountry();
        }
    }

    /**
     * Call init first: until then mCountry is null, and Locale's constructor throws
     * NullPointerException on a null argument.
     */
    public String getLocale() {
        String language = mActivity.getResources().getConfiguration().locale.getLanguage();
        return new Locale(language, mCountry).toString();
    }
}
