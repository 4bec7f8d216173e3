/*
 * Keeps registered transcoders in registration order and looks them up by source and target class.
 * A target that is the source class or one of its supertypes needs no conversion and gets the
 * shared UnitTranscoder; otherwise the first entry whose source covers the requested class and
 * whose target fits the requested one is used. Every public method synchronizes on the registry,
 * so registration and lookup may run on different threads.
 */
package app.transcode;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class TranscoderRegistry {

    /**
     * Order matters: getTranscoder returns the earliest match, and registering the same pair twice
     * keeps both entries.
     */
    private final List<Entry<?, ?>> transcoders = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public synchronized <Z, R> ResourceTranscoder<Z, R> getTranscoder(
            @NonNull Class<Z> resourceClass, @NonNull Class<R> transcodeClass) {
        if (transcodeClass.isAssignableFrom(resourceClass)) {
            return (ResourceTranscoder<Z, R>) UnitTranscoder.getInstance();
        }
        for (Entry<?, ?> entry : transcoders) {
            if (entry.matches(resourceClass, transcodeClass)) {
                return (ResourceTranscoder<Z, R>) entry.transcoder;
            }
        }
        // Neither the identity case nor any entry applies, so the lookup throws instead of
        // returning null.
        throw new IllegalArgumentException(
                "No transcoder registered to transcode from " + resourceClass + " to "
                        + transcodeClass);
    }

    @SuppressWarnings("unchecked")
    public synchronized <Z, R> List<Class<R>> getTranscodeTypes(
            @NonNull Class<Z> resourceClass, @NonNull Class<R> transcodeClass) {
        List<Class<R>> transcodeClasses = new ArrayList<>();
        // If we're converting the resource type to itself, no transcoder is necessary.
        if (transcodeClass.isAssignableFrom(resourceClass)) {
            transcodeClasses.add(transcodeClass);
            return transcodeClasses;
        }
        for (Entry<?, ?> entry : transcoders) {
            // Collects each distinct target class of the matching entries; unlike getTranscoder,
            // no match gives an empty list rather than an exception.
            if (entry.matches(resourceClass, transcodeClass)
                    && !transcodeClasses.contains(entry.toClass)) {
                transcodeClasses.add((Class<R>) entry.toClass);
            }
        }
        return transcodeClasses;
    }

    public synchronized <Z, R> void register(@NonNull Class<Z> decodedClass,
                                             @NonNull Class<R> transcodedClass,
                                             @NonNull ResourceTranscoder<Z, R> transcoder) {
        transcoders.add(new Entry<>(decodedClass, transcodedClass, transcoder));
    }

    private static final class Entry<Z, R> {

        final         Class<Z>                   fromClass;
        final         Class<R>                   toClass;
        final         ResourceTranscoder<Z, R>   transcoder;

        Entry(
                @NonNull Class<Z> fromClass, @NonNull Class<R> toClass,
                @NonNull ResourceTranscoder<Z, R> transcoder) {
            this.fromClass = fromClass;
            this.toClass = toClass;
            this.transcoder = transcoder;
        }

        /**
         * Matches when the entry's source is the requested class or one of its supertypes, and the
         * requested target is the entry's target or one of its supertypes; e.g. an entry for
         * Drawable to byte[] matches a request for GifDrawable to byte[].
         */
        public boolean matches(@NonNull Class<?> fromClass, @NonNull Class<?> toClass) {
            return this.fromClass.isAssignableFrom(fromClass) && toClass.isAssignableFrom(this.toClass);
        }
    }

}
