/*
 * Holds static, process-wide upload state; refreshMetadata looks up items in uploadsByUrl.
 */
package upload.media;

import java.util.HashMap;
import java.util.List;

//cache for the uploads
public abstract class UploadCache {

    public static List pendingUploads;

    public static List finishedUploads;

    public static HashMap<String, UploadItem> uploadsByUrl;
}
