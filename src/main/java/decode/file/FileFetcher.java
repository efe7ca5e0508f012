package decode.file;

import fetch.FileDataFetcher;

import java.io.File;

/**
 * Adds nothing to FileDataFetcher; FileDecoder returns it as its resource.
 */
public class FileFetcher extends FileDataFetcher {
    public FileFetcher(File file) {
        super(file);
    }
}
