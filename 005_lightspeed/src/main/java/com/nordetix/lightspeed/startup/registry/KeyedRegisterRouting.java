/*
 * Adds a RegisterEvent listener to an event bus after BootstrapAgentBridge wraps it with a
 * registry key, and silently ignores a null bus, key or listener.
 */
package com.nordetix.lightspeed.startup.registry;

import com.nordetix.lightspeed.compat.bootstrap.BootstrapAgentBridge;

import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.RegisterEvent;

public final class KeyedRegisterRouting {
    private KeyedRegisterRouting() {
    }

    public static void register(IEventBus bus, ResourceKey<?> registryKey, Consumer<RegisterEvent> listener) {
        if (bus == null || registryKey == null || listener == null) {
            return;
        }
        Consumer<RegisterEvent> keyed = BootstrapAgentBridge.keyedRegisterConsumer(registryKey, listener);
        // Registered at NORMAL priority, and with false passed it does not receive cancelled
        // events.
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, keyed);
    }
}
