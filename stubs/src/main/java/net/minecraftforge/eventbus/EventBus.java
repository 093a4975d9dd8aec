// Stand-in for Forge's event bus implementation.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
	private record Listener(Class<?> eventType, EventPriority priority, Consumer<Event> call) {
	}

	private final List<Listener> listeners = new CopyOnWriteArrayList<>();

	@Override
	public void register(Object target) {
		for (Method method : target.getClass().getMethods()) {
			SubscribeEvent subscription = method.getAnnotation(SubscribeEvent.class);
			// A @SubscribeEvent method with other parameters is skipped here; Forge throws
			// instead.
			if (subscription != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
				add(new Listener(method.getParameterTypes()[0], subscription.priority(), event -> invoke(method, target, event)));
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Event> void addListener(Consumer<T> listener) {
		Class<?> eventType = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
		add(new Listener(eventType, EventPriority.NORMAL, event -> listener.accept((T)event)));
	}

	@Override
	public void post(Event event) {
		for (Listener listener : listeners) {
			if (listener.eventType().isInstance(event)) {
				// Canceled events still reach every matching listener; Forge skips listeners not
				// set to receive canceled ones.
				listener.call().accept(event);
			}
		}
	}

	private synchronized void add(Listener listener) {
		listeners.add(listener);
		// A stable sort, so listeners of one priority keep their registration order.
		listeners.sort(Comparator.comparing(Listener::priority));
	}

	private static void invoke(Method method, Object target, Event event) {
		try {
			method.invoke(target, event);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
