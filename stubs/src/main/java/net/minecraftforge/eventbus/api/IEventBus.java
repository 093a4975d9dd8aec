// Stand-in for Forge's IEventBus.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
	/** Registers each public {@link SubscribeEvent} method of the object that takes one event. */
	void register(Object target);

	/** Registers the consumer, at NORMAL priority, for the event type it accepts. */
	<T extends Event> void addListener(Consumer<T> listener);

	/** Calls every listener whose event type matches, HIGHEST priority first. */
	void post(Event event);
}
