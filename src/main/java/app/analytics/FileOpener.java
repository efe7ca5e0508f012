package app.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.util.Locale;

import com.norvezo.tasknotes.R;
import com.safedk.android.utils.Logger;

/**
 * Abstract with only static members; not instantiated directly.
 */
public abstract class FileOpener {

    private static String resolveMimeType(Uri uryFile, Context context) {
        String mime = context.getContentResolver().getType(uryFile);
        if (mime == null && "file".equals(uryFile.getScheme())) {
            final String p = uryFile.getPath();
            if (p != null) mime = mimeTypeFromPath(p);
        }
        return mime;
    }

    private static String mimeTypeFromPath(String path) {

        final int dot = path.lastIndexOf('.');
        final String ext = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "pdf":
                return "application/pdf";
            case "doc":
                return "application/msword";
            case "docx":
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "txt":
                return "text/plain";
            case "rtf":
                return "application/rtf";
            case "md":
                return "text/markdown";
            case "csv":
                return "text/csv";
            case "xls":
                return "application/vnd.ms-excel";
            case "xlsx":
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "ppt":
                return "application/vnd.ms-powerpoint";
            case "pptx":
                return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case "json":
                return "application/json";
            case "xml":
                return "application/xml";
            case "html":
                return "text/html";
            case "css":
                return "text/css";
            case "js":
                return "application/javascript";
            // images
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "webp":
                return "image/webp";
            case "bmp":
                return "image/bmp";
            case "ico":
                return "image/x-icon";
            // audio
            case "mp3":
                return "audio/mpeg";
            case "wav":
                return "audio/wav";
            case "aac":
                return "audio/aac";
            case "flac":
                return "audio/flac";
            // video
            case "mp4":
                return "video/mp4";
            case "mkv":
                return "video/x-matroska";
            case "mov":
                return "video/quicktime";
            case "avi":
                return "video/x-msvideo";
            case "webm":
                return "video/webm";
            // archives
            case "zip":
                return "application/zip";
            case "rar":
                return "application/x-rar-compressed";
            case "7z":
                return "application/x-7z-compressed";
            case "tar":
                return "application/x-tar";
            case "gz":
                return "application/gzip";
            // ebooks
            case "epub":
                return "application/epub+zip";
            case "mobi":
                return "application/x-mobipocket-ebook";
            // Unknown extensions get the same wildcard openFile uses when no type is found.
            default:
                return "*/*";
        }
    }

    /**
     * Uri.parse doesn't validate, so a malformed string still yields a URI and the resolver and
     * activity query decide the outcome.
     */
    public static void openFile(String url, Context context) {
        // Create URI
        Uri uri = Uri.parse(url);

        String mimeType = resolveMimeType(uri, context);
        if (mimeType == null) mimeType = "*/*";

        final Intent shareIntent = new Intent(Intent.ACTION_VIEW);
        shareIntent.setDataAndType(uri, mimeType);
        // Lets the chosen viewer read a content: URI it couldn't otherwise access.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Check if any apps exist to open this filetype
        if (context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            // The chooser is built only after at least one default-category activity matches;
            // otherwise the user gets the unsupported-format toast.
            final Intent viewerIntent = Intent.createChooser(shareIntent, context.getString(R.string.file_open));
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, viewerIntent);
        } else {
            Toast.makeText(context,
                   context.getString(R.string.format_unsupported),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Logs a fixed debug line on every call, then starts the activity only for a non-null intent.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent != null)
            context.startActivity(intent);
    }
}
