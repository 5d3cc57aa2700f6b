/*
 * Stand-in for Forge 1.20.1's event bus, which is not served here: post hands an event to each
 * @SubscribeEvent method of the registered objects whose parameter takes its type.
 */
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class EventBus {

    private final List<Object> targets = new CopyOnWriteArrayList<>();

    public void register(Object target) {
        targets.add(target);
    }

    public void unregister(Object target) {
        targets.remove(target);
    }

    public void post(Object event) {
        for (Object target : targets) {
            for (Method method : target.getClass().getMethods()) {
                if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(target, event);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException(method + " failed", e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
