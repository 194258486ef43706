package com.sydero.profiling;

import android.content.Context;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects locale, time and device details into a {@link JSONObject}.
 */
public final class DeviceInfo {

    /**
     * {@link Context}
     * */
    private Context context;

    /**
     * {@link Locale}
     * */
    private Locale locale;

    /**
     * Display name of the default language
     * */
    private String language;

    /**
     * String representing the country-code
     * */
    private String country;

    /**
     * formatted String of a Calendar()
     * */
    private String dateTime;

    /**
     * {@link JSONObject} ready to be added
     * */
    private JSONObject deviceInfo;

    /**
     * Constructor
     * @param context Context
     */
    public DeviceInfo(Context context) {
        // On a JSONException the fields set so far stay, but deviceInfo stays null.
        this.context = context;
        try
        {
            JSONObject json = new JSONObject();
            // Locale and country come from the resource configuration, while language comes from
            // Locale.getDefault(), so the two can differ.
            locale = this.context.getResources().getConfiguration().locale;
            language = Locale.getDefault().getDisplayLanguage();
            country = this.context.getResources().getConfiguration().locale.getCountry();
            Date today = Calendar.getInstance().getTime();
            // "hh" is 12-hour with no AM/PM marker, so 14:30 and 02:30 both come out as "02:30".
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.getDefault());
            dateTime = df.format(today);
            // On a fresh object, accumulate acts like put for each key's first value.
            json.accumulate("locale", locale.toString());
            json.accumulate("language", language);
            json.accumulate("country", country);
            json.accumulate("datetime", dateTime);

            // Nested under "version". api_level is stored as a string, such as "21".
            JSONObject versionInfo = new JSONObject();
            versionInfo.put("os_version", Build.VERSION.RELEASE);
            versionInfo.put("device_model", Build.MODEL);
            versionInfo.put("api_level", String.valueOf(Build.VERSION.SDK_INT));
            json.accumulate("version", versionInfo);
            this.deviceInfo = json;

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * @return the collected device info, or null if it could not be built
     */
    public final JSONObject getDeviceInfo() {
        return deviceInfo;
    }

}
