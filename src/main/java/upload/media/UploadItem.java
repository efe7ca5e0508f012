package upload.media;

import com.norvezo.tasknotes.sync.enums.UploadErrorFlag;

import java.util.ArrayList;
import java.util.List;

public class UploadItem {

    public int type = -1;
    public String url = null;
    public int status = -1; //id of the attachment record
    public boolean exists;
    public boolean accessible;
    public long lastModified = 0L;
    public long size;
    public List<Exception> errors = null;
    public UploadErrorFlag errorFlag;
    public String displayName; //this may be the displayed name of the media item


    /**
     * Leaves errors null; toUploadItem fills it only on the path that reads metadata.
     */
    public UploadItem() {
    }

    public UploadItem(int status, int type, String uri){
        this.type = type;
        this.url = uri;
        this.status = status;
        // A fresh empty list, so readMediaMetadata can append errors.
        errors = new ArrayList<>();
    }

}
