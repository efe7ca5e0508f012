package j$.util.stream;

import j$.util.Objects;
import j$.util.Spliterator;

/**
 * Low-level utility methods for creating streams.
 */
public final class StreamSupport {

    /**
     * Creates a new sequential or parallel {@code Stream} from a
     * {@code Spliterator}.
     *
     * @param spliterator a {@code Spliterator} describing the stream elements
     * @param parallel if {@code true} then the returned stream is a parallel
     *        stream; if {@code false} the returned stream is a sequential
     *        stream.
     * @param <T> the type of stream elements
     * @return a new sequential or parallel {@code Stream}
     */
    public static <T> Stream<T> stream(Spliterator<T> spliterator, boolean parallel) {
        // A null spliterator fails here, before any stream object is built.
        Objects.requireNonNull(spliterator);
        return new g2_2(spliterator,
                                            f3.n(spliterator),
                                            parallel);
    }
    /**
     * This and the next two methods always build sequential streams; they have no parallel flag.
     */
    public static F_2 a(j$.util.W_2 spliterator) {
        return new A_2(spliterator, f3.n(spliterator), false);
    }
    public static IntStream b(j$.util.Z_2 spliterator) {
        return new a0_2(spliterator, f3.n(spliterator), false);
    }
    public static o0_2 c(j$.util.c0_2 spliterator) {
        return new j0_2(spliterator, f3.n(spliterator), false);
    }
}
