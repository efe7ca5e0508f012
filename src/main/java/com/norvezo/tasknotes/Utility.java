package com.norvezo.tasknotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import com.applovin.sdk.AppLovinSdk;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

// Shared state and helpers of the app; nearly every class calls into it.
public class Utility {

    // Which kinds of notes the lists show (TaskNotesDatabase.Note.buildFilterPrefix).
    public static boolean showNotes = true, showCheckedLists = true, showShoppingLists = true;
    // Note ids the lists are narrowed to: a calendar day's notes, or the tag and attachment
    // filters' matches.
    public static List cachedItems;
    public static ArrayList<Integer> selectedFilters, excludedFilters;
    // Attachment state per note id.
    public static HashMap cache3;
    // Whether folder lists show the sub-folders under each folder.
    public static boolean subGroupsIncluded = true;

    public static void handleException(Throwable ex) {
        Log.e("TaskNotes", String.valueOf(ex), ex);
    }

    // Dates are stored as milliseconds; a null date is stored as 0 and 0 reads back as null.
    public static long dateToMillis(Date date) {
        return date == null ? 0 : date.getTime();
    }

    public static Date toDate(long millis) {
        return millis == 0 ? null : new Date(millis);
    }

    public static Date getUtcNow() {
        return new Date(getUtcMillis());
    }

    public static long getUtcMillis() {
        return System.currentTimeMillis();
    }

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    // An SQL list for IN: numbers as they are, anything else as a quoted text literal.
    public static String toSqlInList(List values) {
        StringBuilder sql = new StringBuilder("(");
        if (values != null) {
            for (Object value : values) {
                if (sql.length() > 1) sql.append(",");
                if (value instanceof Number) sql.append(value);
                else sql.append("'").append(String.valueOf(value).replace("'", "''")).append("'");
            }
        }
        return sql.append(")").toString();
    }

    public static List<Integer> unionDistinct(List first, List second) {
        LinkedHashSet<Integer> union = new LinkedHashSet<>();
        if (first != null) union.addAll(first);
        if (second != null) union.addAll(second);
        return new ArrayList<>(union);
    }

    // The start of the date's day in the default time zone.
    public static Date truncateToDay(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }

    public static int getVersionCode(Context context) throws Exception {
        return (int) PackageInfoCompat.getLongVersionCode(
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
    }

    public static boolean includeSubGroups() {
        return subGroupsIncluded;
    }

    // Why the upgrade screen was opened; handed to it as the Serializable "pro_upgrade_type" extra.
    public enum pro_upgrade_type {
        direct_purchase, customize_widgets, google_drive_backup, attachments, speech_auto_replace,
        modify_speech_speed, gps_navigation, font, ad_removal, unlock_pushpins, themes,
        change_folder_color, adjust_visualizers, use_image_as_editor_background
    }

    // The purchase state, as app.billing.BillingManager grants it: premium, professional,
    // premium-to-professional, and whether ads show. Only callers holding BillingManager's key
    // change it; nothing is stored, so each start begins unpaid until billing answers again.
    private static final String grantKey = "HRWTPLTYUS93684%#@*!@KJHTYPOTRRTSbvclkzampyfqlmAZ09157";
    private static boolean proUnlocked, ultimateUnlocked, ultimateFromProUnlocked;
    private static boolean adsShown = true;
    // Set once billing has answered about ads, and once the ad SDK has initialized.
    public static boolean adStatusKnown, appLovinInitialized;

    public static void setUnlockedByKey(boolean unlocked, String key) {
        if (grantKey.equals(key)) proUnlocked = unlocked;
    }

    public static void setUnlockedFlag(boolean unlocked, String key) {
        if (grantKey.equals(key)) ultimateUnlocked = unlocked;
    }

    public static void setAlternateUnlockedByKey(boolean unlocked, String key) {
        if (grantKey.equals(key)) ultimateFromProUnlocked = unlocked;
    }

    public static void setAdsUnlockedByKey(boolean showAds, String key) {
        if (grantKey.equals(key)) {
            adsShown = showAds;
            adStatusKnown = true;
        }
    }

    // Any paid tier.
    public static boolean isProUser() {
        return proUnlocked || isUltimateUnlocked();
    }

    // The professional tier, bought at once or as the upgrade from premium.
    public static boolean isUltimateUnlocked() {
        return ultimateUnlocked || ultimateFromProUnlocked;
    }

    public static boolean showAds() {
        return adsShown;
    }

    // Ads from this context start muted.
    public static void prepareContext(Context context) {
        AppLovinSdk.getInstance(context).getSettings().setMuted(true);
    }

    public static void showProUpgrade(Activity activity, pro_upgrade_type type) {
        Intent intent = new Intent(activity, ProfessionalVersionFeaturesActivity.class);
        intent.putExtra("pro_upgrade_type", type);
        activity.startActivity(intent);
    }
}
