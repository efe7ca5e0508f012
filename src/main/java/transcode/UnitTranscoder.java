package transcode;

/**
 * Stateless, so one shared instance serves every identity conversion.
 */
public class UnitTranscoder implements ResourceTranscoder {
    private static final UnitTranscoder INSTANCE = new UnitTranscoder();

    public static ResourceTranscoder getInstance() {
        return INSTANCE;
    }

    @Override
    public u.c_2 transcode(u.c_2 resource, s.d_2 options) {
        return resource;
    }
}
