// Stand-in for NeoForge 21.1's AttachmentType, written from the mod's calls.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

/** Data attached to a holder, created from its default the first time it is read. */
public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;

    private AttachmentType(Supplier<T> defaultValue) { this.defaultValue = defaultValue; }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(defaultValue); }

    public T createDefault() { return defaultValue.get(); }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;

        private Builder(Supplier<T> defaultValue) { this.defaultValue = defaultValue; }

        /**
         * Offers no serialize or copyOnDeath option, unlike NeoForge's builder.
         */
        public AttachmentType<T> build() { return new AttachmentType<>(defaultValue); }
    }
}
