// Stand-in for the host (NeoForge), not its code: posted on the game bus when a client resource load has
// finished; the first one of the run is the initial load.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class ClientResourceLoadFinishedEvent extends Event {
    private final boolean initial;

    public ClientResourceLoadFinishedEvent(boolean initial) {
        this.initial = initial;
    }

    public boolean isInitial() {
        return initial;
    }
}
