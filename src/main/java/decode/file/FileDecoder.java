package decode.file;

import androidx.annotation.NonNull;

import java.io.File;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

import com.bumptech.glide.load.engine.Resource;

/**
 * Decodes nothing: the file itself becomes the resource, whatever size or options are asked for.
 */
public class FileDecoder  implements ResourceDecoder<File, File> {
    /**
     * Wraps the given file in a resource.
     *
     * @param source        The file to wrap.
     * @param width         The requested width, not used here.
     * @param height        The requested height, not used here.
     * @param options       A set of options to apply to the decoder.
     * @return A new resource holding the file.
     */
    @Override
    public Resource<File> decode(
            @NonNull File source,
            int width,
            int height,
            @NonNull Options options
    ) {
        return decodeFile(source, width, height, options);
    }

    /**
     * Returns true if this decoder can decode data from the given source.
     *
     * @param source  The data to decode.
     * @param options A set of options to apply to the decoder.
     */
    @Override
    public boolean handles(@NonNull File source, @NonNull Options options) {
        return canHandleFile(source, options);
    }

    public Resource<File> decodeFile(@NonNull File source, int width, int height, @NonNull Options options){
        // Width, height and options are ignored; FileFetcher wraps the same File object.
        return new FileFetcher(source);
    }

    public boolean canHandleFile(@NonNull File file, @NonNull Options options){
        // Accepts every file, so this decoder claims all File sources.
        return true;
    }
}
