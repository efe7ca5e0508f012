/*
 * Provides file helpers for the image picker. createImageFile gets a save directory from
 * resolveSaveDir and returns a timestamped .jpg path that does not yet exist, without creating the
 * file. getFileExtension feeds isGifPath, isGifImage and isVideoImage, which classify media by
 * extension or guessed MIME type and return false on errors. grantUriToActivities gives read and
 * write access on a uri to the activities that can handle an intent.
 */
package imagepicker.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.esafirm.imagepicker.features.ImagePickerSavePath;
import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class ImageFileUtils {

    /**
     * Returns null when the directory cannot be made. Names have one-second precision, and on a
     * clash a counter is appended: if T.jpg and T(1).jpg exist, where T is the timestamp, T(2).jpg
     * is returned.
     */
    public static File createImageFile(ImagePickerSavePath config, Context context) {
        File directory = resolveSaveDir(config, context);
        if (directory == null) {
            return null;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File imageFile = new File(directory, timeStamp + ".jpg");
        int count = 0;
        String nameWithoutExtension = timeStamp;
        while (imageFile.exists()) {
            imageFile = new File(directory, nameWithoutExtension + "(" + (++count) + ").jpg");
        }
        return imageFile;
    }

    private static File resolveSaveDir(ImagePickerSavePath config, Context context) {
        String path = config.getPath();
        File directory;
        // When config.isFullPath() is true, the path is used as given. Otherwise it is resolved under a
        // pictures root that depends on the API level.
        if (config.isFullPath()) {
            directory = new File(path);
        } else {
            File rootDirectory;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Q onward the root is the app-specific pictures directory, and older
                // versions use the shared public pictures directory.
                rootDirectory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            } else {
                rootDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            }
            directory = new File(rootDirectory, path);
        }
        // Null is returned only when the directory is missing and mkdirs fails, so an existing
        // directory is accepted as is.
        if (!directory.exists() && !directory.mkdirs()) {
            return null;
        }
        return directory;
    }

    private static String getFileExtension(String filePath) {
        try {
            // MimeTypeMap can return an empty string for some file names. In that case everything
            // after the last dot is used, so "a/b.gif" gives "gif", and a path without any dot
            // gives an empty string.
            String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
            if (!TextUtils.isEmpty(extension)) {
                return extension;
            }
            if (filePath.contains(".")) {
                return filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length());
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    public static void grantUriToActivities(Context context, Intent intent, Uri uri) {
        // Only activities that match with MATCH_DEFAULT_ONLY receive the grant, so an intent that
        // no activity handles grants nothing.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(
                    packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    public static boolean isGifImage(Image media) {
        try {
            return isGifPath(media.getPath());
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isGifPath(String path) {
        try {
            String extension = getFileExtension(path);
            return extension.equalsIgnoreCase("gif");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isEmptyString(String input) {
        return input == null || input.length() == 0;

    }

    public static boolean isVideoImage(Image media) {
        try {
            String filePath = media.getPath();
            String mimeType;
            String extension = getFileExtension(filePath);
            // Without an extension the MIME type is guessed from the name through URLConnection.
            // Any type starting with "video", such as "video/mp4", counts as a video, and a null
            // type counts as not a video.
            if (TextUtils.isEmpty(extension)) {
                mimeType = URLConnection.guessContentTypeFromName(media.getPath());
            } else {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            if (mimeType != null) {
                return mimeType.startsWith("video");
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
}
