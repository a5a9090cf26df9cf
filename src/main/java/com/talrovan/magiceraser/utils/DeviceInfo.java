/*
 * Builds short text descriptions of the device and app: a display name for the device, the SDK
 * level with the release name, a fixed app version string, the current UTC time, and the primary
 * system language. It also holds two static lookup maps from lowercase two-letter codes to country
 * names. Every method is static and reads only platform values, so calls can come in any order.
 * The maps are the only state and are built when the class loads.
 */
package com.talrovan.magiceraser.utils;

import android.content.res.Resources;
import android.os.Build;

import androidx.core.os.ConfigurationCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public abstract class DeviceInfo {

    /**
     * Avoids writing the maker twice when the model name already begins with it, ignoring case:
     * maker "maker" with model "maker X1" gives "Maker X1", while maker "maker" with model "X1"
     * gives "Maker X1" by joining the two with a space.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    /**
     * Puts the API level first and the release name in brackets, e.g. SDK 34 with release "14"
     * gives "34 (14)".
     */
    public static String getOsVersion() {
        String androidVersion = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;

        return sdkVersion + " (" + androidVersion + ")";
    }

    public static String getAppVersion() {
        return "3.3.2";
    }

    /**
     * Uses a 24-hour clock in UTC whatever the device's time zone. A new formatter on each call
     * means no formatter state is shared between threads.
     */
    public static String getUtcTimestamp() {
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * Reads the system-wide configuration rather than the app's own, and takes the first locale in
     * the list. If that entry is null it falls back to English, so the result is a language code
     * such as "en" and never null.
     */
    public static String getLanguageCode() {
        Locale locale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
        if (locale == null) locale = Locale.ENGLISH;
        return locale.getLanguage();
    }

    /**
     * Changes only the first character and leaves the rest as it is. Null or empty input gives "",
     * and a string that already starts with an upper-case letter is returned unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        return Character.isUpperCase(first) ? s :
                Character.toUpperCase(first) + s.substring(1);
    }

    /**
     * Double-brace initialisation creates an anonymous HashMap subclass that is filled when the
     * class loads. The map is public and mutable, and its keys are lowercase two-letter codes.
     */
    public static final Map<String, String> asianCountries = new HashMap<String, String>() {{
        put("af", "Afghanistan");
        put("am", "Armenia");
        put("az", "Azerbaijan");
        put("bh", "Bahrain");
        put("bd", "Bangladesh");
        put("bt", "Bhutan");
        put("bn", "Brunei");
        put("kh", "Cambodia");
        put("cn", "China");
        put("cx", "Christmas Island");
        put("cc", "Cocos (Keeling) Islands");
        put("cy", "Cyprus");
        put("ge", "Georgia");
        put("in", "India");
        put("id", "Indonesia");
        put("ir", "Iran");
        put("iq", "Iraq");
        put("il", "Israel");
        put("jp", "Japan");
        put("jo", "Jordan");
        put("kz", "Kazakhstan");
        put("kp", "Korea, North");
        put("kr", "Korea, South");
        put("kw", "Kuwait");
        put("kg", "Kyrgyzstan");
        put("la", "Laos");
        put("lb", "Lebanon");
        put("my", "Malaysia");
        put("mv", "Maldives");
        put("mn", "Mongolia");
        put("mm", "Myanmar");
        put("np", "Nepal");
        put("om", "Oman");
        put("pk", "Pakistan");
        put("ph", "Philippines");
        put("qa", "Qatar");
        put("ru", "Russia");
        put("sa", "Saudi Arabia");
        put("sg", "Singapore");
        put("lk", "Sri Lanka");
        put("sy", "Syria");
        put("tw", "Taiwan");
        put("tj", "Tajikistan");
        put("th", "Thailand");
        put("tr", "Turkey");
        put("tm", "Turkmenistan");
        put("ae", "United Arab Emirates");
        put("uz", "Uzbekistan");
        put("vn", "Vietnam");
        put("ye", "Yemen");
        put("hk", "Hong Kong");
        put("mo", "Macau");
        put("io", "British Indian Ocean Territory");
        put("tp", "East Timor");
    }};

    /**
     * Same shape as asianCountries. Note that "ru" is a key in both maps, so a lookup in each one
     * finds it.
     */
    public static final Map<String, String> europeanCountries = new HashMap<String, String>() {{
        put("al", "Albania");
        put("ad", "Andorra");
        put("at", "Austria");
        put("by", "Belarus");
        put("be", "Belgium");
        put("ba", "Bosnia and Herzegovina");
        put("bg", "Bulgaria");
        put("hr", "Croatia");
        put("cz", "Czechia");
        put("dk", "Denmark");
        put("ee", "Estonia");
        put("fi", "Finland");
        put("fr", "France");
        put("de", "Germany");
        put("gr", "Greece");
        put("va", "Holy See");
        put("hu", "Hungary");
        put("is", "Iceland");
        put("ie", "Ireland");
        put("it", "Italy");
        put("lv", "Latvia");
        put("li", "Liechtenstein");
        put("lt", "Lithuania");
        put("lu", "Luxembourg");
        put("mt", "Malta");
        put("md", "Moldova");
        put("mc", "Monaco");
        put("me", "Montenegro");
        put("nl", "Netherlands");
        put("mk", "North Macedonia");
        put("no", "Norway");
        put("pl", "Poland");
        put("pt", "Portugal");
        put("ro", "Romania");
        put("ru", "Russia");
        put("sm", "San Marino");
        put("rs", "Serbia");
        put("sk", "Slovakia");
        put("si", "Slovenia");
        put("es", "Spain");
        put("se", "Sweden");
        put("ch", "Switzerland");
        put("ua", "Ukraine");
        put("uk", "United Kingdom");
    }};
}
