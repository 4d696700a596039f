/*
 * Unregisters a one-time event receiver from a Forge event bus, then rebuilds the event's listener
 * list so the receiver is released. The static initializer reflects on the private busID and
 * listeners fields of EventBus; if that fails, both handles stay null and only the standard path
 * runs. The targeted path reads the bus id and its per-target listener map, removes only that
 * receiver's listeners, then drops its map entry. Any failure there falls back to
 * unregisterStandard, which calls IEventBus.unregister.
 */
package com.nordetix.lightspeed.startup.compat;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.ListenerList;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventListenerHelper;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.IEventListener;

import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;

public final class OneTimeEventReceiverSupport {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String RECEIVER_CLASS = "com.tterrag.registrate.util.OneTimeEventReceiver";

    private static final MethodHandle GET_BUS_ID;
    private static final MethodHandle GET_LISTENERS;

    static {
        MethodHandle busIdGetter = null;
        MethodHandle listenersGetter = null;
        try {
            var lookup = MethodHandles.lookup();
            var busIdField = EventBus.class.getDeclaredField("busID");
            busIdField.setAccessible(true);
            // asType fixes the handle's type to (EventBus)int to match the invokeExact call sites
            // exactly; changing either side causes a WrongMethodTypeException.
            busIdGetter = lookup.unreflectGetter(busIdField).asType(MethodType.methodType(int.class, EventBus.class));

            var listenersField = EventBus.class.getDeclaredField("listeners");
            listenersField.setAccessible(true);
            listenersGetter = lookup.unreflectGetter(listenersField).asType(MethodType.methodType(Map.class, EventBus.class));
        } catch (Throwable t) {
            LOGGER.warn("Failed to access EventBus internals; falling back to standard OneTimeEventReceiver unregister", t);
        }

        GET_BUS_ID = busIdGetter;
        GET_LISTENERS = listenersGetter;
    }

    private OneTimeEventReceiverSupport() {
    }

    /**
     * extraData carries the bus, the registered target and the event class, from left to right; a
     * null triple, a left value that is not a bus, or a null target does nothing.
     */
    public static void unregisterTargeted(Triple<?, ?, ?> extraData) {
        if (extraData == null) {
            return;
        }

        var busObj = extraData.getLeft();
        var target = extraData.getMiddle();
        var eventType = extraData.getRight();
        if (!(busObj instanceof IEventBus iBus) || target == null) {
            return;
        }

        if (iBus instanceof EventBus bus && eventType instanceof Class<?> clazz && Event.class.isAssignableFrom(clazz) && GET_BUS_ID != null && GET_LISTENERS != null) {
            try {
                int id = (int) GET_BUS_ID.invokeExact(bus);
                @SuppressWarnings("unchecked")
                var listeners = (Map<Object, List<IEventListener>>) (Map<?, ?>) GET_LISTENERS.invokeExact(bus);
                var targetListeners = listeners != null ? listeners.get(target) : null;

                if (targetListeners != null && !targetListeners.isEmpty()) {
                    // A receiver of the class named by RECEIVER_CLASS that has a single listener
                    // has only that wrapper removed, from the listener lists of its event class
                    // and each Event superclass; e.g. for a direct Event subclass, that is the
                    // subclass and Event itself. Other targets have every listener removed from
                    // all lists through unregisterAll.
                    if (RECEIVER_CLASS.equals(target.getClass().getName()) && targetListeners.size() == 1) {
                        var wrapper = targetListeners.get(0);
                        for (Class<?> current = clazz; current != null && Event.class.isAssignableFrom(current); current = current.getSuperclass()) {
                            EventListenerHelper.getListenerList(current).unregister(id, wrapper);
                        }
                    } else {
                        for (int i = 0; i < targetListeners.size(); i++) {
                            ListenerList.unregisterAll(id, targetListeners.get(i));
                        }
                    }
                }

                if (targetListeners != null) {
                    // The two-argument remove drops the entry only while it still maps to this
                    // same list.
                    listeners.remove(target, targetListeners);
                }
                // Rebuilds the listener list so the removed receiver is released
                EventListenerHelper.getListenerList(clazz).getListeners(id);
                return;
            } catch (Throwable t) {
                LOGGER.warn("Targeted OneTimeEventReceiver unregister failed, falling back to EventBus.unregister", t);
            }
        }

        // Reached when the bus is not an EventBus, the event type is not an Event class, a handle
        // is missing, or the targeted path threw.
        unregisterStandard(iBus, target, eventType);
    }

    private static void unregisterStandard(IEventBus bus, Object target, Object eventType) {
        bus.unregister(target);
        // Rebuilds the listener list of the event type so the receiver is released
        if (eventType instanceof Class<?> clazz && bus instanceof EventBus eventBus && GET_BUS_ID != null) {
            try {
                int id = (int) GET_BUS_ID.invokeExact(eventBus);
                EventListenerHelper.getListenerList(clazz).getListeners(id);
            } catch (Throwable t) {
                LOGGER.warn("Failed to clear listener list of one-time event receiver, so the receiver has leaked. This is not a big deal.", t);
            }
        }
    }
}
