/*
 * Caches one version Key per package name for the life of the process. forPackage checks the
 * concurrent map first. Only on a miss does it call createSignature, which asks PackageManager for
 * the package info and wraps its versionCode string in an ObjectKey. If the lookup fails, a random
 * UUID string is used instead, and only the cache keeps that key the same across calls.
 */
package app.glide.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bumptech.glide.load.Key;

import java.util.concurrent.ConcurrentHashMap;

import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

public abstract class AppVersionSignatures {
    private static final ConcurrentMap signatures = new ConcurrentHashMap<>();

    private static PackageInfo getPackageInfo2(Context context) {
        try {
            return context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0 /*flags*/);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(
                    "AppVersionSignature",
                    "Cannot resolve info for" + context.getPackageName(),
                    e);
        }
        // Reached only after NameNotFoundException has been logged; getVersionCode treats this
        // null as unresolved.
        return null;
    }

    private static String getVersionCode(PackageInfo packageInfo) {
        if (packageInfo != null) {
            return String.valueOf(packageInfo.versionCode);
        }
        // Package info could not be resolved, so fall back to a random value
        return  UUID.randomUUID().toString();
    }

    public static Key forPackage(Context context) {
        String packageName = context.getPackageName();
        Key result = (Key) signatures.get(packageName);

        // Two threads can both miss and each build a signature. putIfAbsent keeps whichever was
        // stored first, and the other caller adopts it, so every caller gets the same Key even
        // when each built a different random fallback.
        if (result == null) {
            result = createSignature(context);
            Key alreadySet = (Key) signatures.putIfAbsent(packageName, result);
            if (alreadySet != null) {
                result = alreadySet;
            }
        }
        return result;
    }

    private static Key createSignature(Context context) {
        PackageInfo packageInfo = getPackageInfo2(context);
        String versionCode = getVersionCode(packageInfo);
        return new ObjectKey(versionCode);
    }
}
