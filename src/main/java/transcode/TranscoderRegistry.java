/*
 * Keeps an ordered list of transcoders keyed by source and target class and looks them up by
 * assignability. When the target is already a supertype of the source, the answer is the identity
 * transcoder. Otherwise the first registered entry whose source accepts fromType and whose target
 * fits toType wins, so registration order settles overlapping entries. Every public method locks
 * the registry.
 */
package transcode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TranscoderRegistry {
    /**
     * Searched front to back, so a later registration never overrides an earlier match.
     */
    private final List<TranscoderEntry> transcoders = new ArrayList();

    /**
     * Lists matching target classes once each, in registration order; an empty list means no
     * match.
     */
    public synchronized List getTranscodersFor(Class fromType, Class toType) {
        List matchingTypes = new ArrayList();
        if (toType.isAssignableFrom(fromType)) {
            matchingTypes.add(toType);
            return matchingTypes;
        } else {
            Iterator iterator = this.transcoders.iterator();

            while (true) {
                TranscoderEntry entry;
                do {
                    do {
                        if (!iterator.hasNext()) {
                            return matchingTypes;
                        }

                        entry = (TranscoderEntry) iterator.next();
                    } while (!entry.matches(fromType, toType));
                } while (matchingTypes.contains(entry.toType));

                // Only reached for a matching entry whose target class is not yet listed.
                matchingTypes.add(entry.toType);
            }
        }
    }

    public synchronized void register(Class fromType, Class toType, ResourceTranscoder transcoder) {
        this.transcoders.add(new TranscoderEntry(fromType, toType, transcoder));
    }

    /**
     * Throws when nothing matches, unlike getTranscodersFor, which returns an empty list. For
     * example, get(Bitmap, Object) returns UnitTranscoder because a Bitmap already is an Object.
     */
    public synchronized ResourceTranscoder get(Class fromType, Class toType) {
        if (toType.isAssignableFrom(fromType)) {
            return UnitTranscoder.getInstance();
        } else {
            Iterator iterator = this.transcoders.iterator();

            TranscoderEntry entry;
            do {
                if (!iterator.hasNext()) {
                    throw new IllegalArgumentException("No transcoder registered to transcode from " + fromType + " to " + toType);
                }

                entry = (TranscoderEntry) iterator.next();
            } while (!entry.matches(fromType, toType));

            return entry.transcoder;
        }
    }

    private static final class TranscoderEntry {
        final Class fromType;
        final Class toType;
        final ResourceTranscoder transcoder;

        TranscoderEntry(Class fromType, Class toType, ResourceTranscoder transcoder) {
            this.fromType = fromType;
            this.toType = toType;
            this.transcoder = transcoder;
        }

        /**
         * An entry from Drawable to BitmapDrawable matches a request from BitmapDrawable to
         * Drawable: it accepts the subclass and produces a usable Drawable.
         */
        public boolean matches(Class fromClass, Class toClass) {
            return this.fromType.isAssignableFrom(fromClass) && toClass.isAssignableFrom(this.toType);
        }
    }
}
