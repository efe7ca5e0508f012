package transcode;

/**
 * Converts one resource into another. An implementation may return its input unchanged, or null.
 */
public interface ResourceTranscoder {
    u.c_2 transcode(u.c_2 resource, s.d_2 options);
}
