/*
 * Overrides the Kotlin platform hook that supplies the default Random, choosing a thread-local
 * source by Android SDK level. The level is read once, reflectively, in SdkVersion's static
 * initializer and then kept in a static field for every later call.
 */
package compat;

import kotlin.random.Random;

import kotlin.internal.PlatformImplementations;
import kotlin.random.jdk8.PlatformThreadLocalRandom;

public class RandomCompat extends PlatformImplementations
{
    @Override
    public Random defaultPlatformRandom()
    {
        // Only SDK 34 or later, or an unknown version, gets PlatformThreadLocalRandom. Older SDKs keep
        // the parent's source.
        boolean isSdkAtLeast34 = isSdkAtLeast(34);

        return isSdkAtLeast34 ? new PlatformThreadLocalRandom() : super.defaultPlatformRandom();
    }

    // An unknown SDK version counts as new enough
    private final boolean isSdkAtLeast(int sdk)
    {
        Integer sdkVersion = SdkVersion.sdkVersion;

        return (sdkVersion == null) || (sdkVersion >= sdk);
    }

    private static final class SdkVersion
    {
        public static final SdkVersion instance = new SdkVersion();

        public static final Integer sdkVersion;

        static
        {
            Integer sdkInt = null;

            try
            {
                // Reading the class by name means that where android.os.Build is absent the
                // failure is caught and the level stays null.
                Class<?> clazz = Class.forName("android.os.Build$VERSION");

                Object sdkInt$delegate = clazz
                        .getField("SDK_INT")
                        .get(null);

                if (sdkInt$delegate instanceof Integer)
                {
                    sdkInt = (Integer) sdkInt$delegate;
                }

            } catch (Throwable ignore)
            {
            }
            // Zero or negative readings count as unknown, which isSdkAtLeast then treats as new
            // enough.
            sdkVersion = (sdkInt != null && sdkInt > 0) ? sdkInt : null;
        }
    }
}
