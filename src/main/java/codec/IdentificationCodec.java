package codec;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.norvezo.tasknotes.sync.identification.SyncIdentification;

/**
 * The text form of the sync identification kept in the Sync.TaskNotes file on Drive: the JSON of
 * its Gson model.
 */
public class IdentificationCodec {

    private static final Gson gson = new Gson();

    public static String encode(SyncIdentification identification) {
        return gson.toJson(identification);
    }

    // Null when the content is empty or not an identification.
    public static SyncIdentification decode(String content) {
        try {
            return gson.fromJson(content, SyncIdentification.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
