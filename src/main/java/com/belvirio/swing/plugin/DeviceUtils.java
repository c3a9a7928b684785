/*
 * Reads device, carrier and account details for the plugin: carrier name, SIM country, line
 * number, device id, roaming state, build identifiers, a Google account name and a language code
 * limited to a fixed set. The telephony readers catch every exception and fall back to an empty
 * string or false, so callers always get a value rather than an error. No method keeps state; each
 * one looks up its system service again from the Activity or Context it is given.
 */
package com.belvirio.swing.plugin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

public class DeviceUtils {


    public static String getOperatorName(Activity activity) {
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception from the service lookup or from this read, including a missing
            // permission, falls through to the empty string below.
            return telephonyManager.getNetworkOperatorName();
        }catch (Exception e){}
        return "";
    }

    public static String getDeviceProductName() {
        // Joins three Build fields with commas, so a model "A", device "b" and product "c" give
        // "A,b,c"; nothing is escaped, so a comma inside a field cannot be told apart from a
        // separator.
        return Build.MODEL+","+Build.DEVICE+","+Build.PRODUCT;
    }

    public static String getGoogleAccount(Activity activity) {
        AccountManager am = AccountManager.get(activity);

        // Every account the caller can see is walked, and each name and type is written to the
        // debug log.
        Account[] accounts = am.getAccounts();
        String possibleEmail="";
        for (Account account : accounts) {
            Log.d("HSGIL", "Account - name: " + account.name + ", type :" + account.type);
            if (account.type.equals("com.google")) {
                // Later matches overwrite earlier ones, so when there are several com.google
                // accounts the last one in the array wins; with no match the empty string is
                // returned.
                possibleEmail = account.name;
            }
        }
        return possibleEmail;
    }

    public static String getPhoneNumber(Activity activity) {
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getLine1Number();
        }catch (Exception e){}
        return "";
    }

    public static String getCountryIso(Activity activity) {
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getSimCountryIso();
        }catch (Exception e){}
        return "";
    }

    public static String getImei(Activity activity) {
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getDeviceId();
        }catch (Exception e){}
        return "";
    }

    public static boolean getRoamingState(Activity activity) {
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.isNetworkRoaming();
        }catch (Exception e){}
        return false;
    }

    public static String getLanguage(Context context) {
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        // Only ko, en, ja, zh and "in" are kept as they are; any other language falls back to
        // "en", so a device set to French yields "en" and one set to Japanese yields "ja".
        if(!(lang.equals(Locale.KOREAN.toString())
                || lang.equals(Locale.ENGLISH.toString())
                || lang.equals(Locale.JAPANESE.toString())
                || lang.equals(Locale.CHINESE.toString())
                || lang.equals("in")))
            lang = "en";
        return lang;
    }
}
