// Stand-in for NeoForge's event bus, written from the mod's calls: listeners run in the order they were added.
package net.neoforged.bus.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus implements IEventBus {
    private record Listener<T extends Event>(Class<T> type, Consumer<T> consumer) {
        void offer(Event event) {
            if (type.isInstance(event)) consumer.accept(type.cast(event));
        }
    }

    private final List<Listener<?>> listeners = new CopyOnWriteArrayList<>();

    @Override public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        listeners.add(new Listener<>(eventType, listener));
    }

    @Override public <T extends Event> T post(T event) {
        // Cancelled events still reach every listener here; NeoForge's bus skips listeners that
        // don't receive cancelled events.
        for (Listener<?> listener : listeners) listener.offer(event);
        return event;
    }
}
