/*
 * Static client checks on the screen and overlay. They decide when client startup is finished: the
 * title screen is showing, initialization is complete and no overlay remains.
 */
package com.nordetix.lightspeed.client.startup;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

public final class ClientStartupState {
	private ClientStartupState() {}

	public static boolean titleReady(Minecraft client) {
		return client.gui.screen() instanceof TitleScreen && ClientStartupCompletion.initializationComplete();
	}

	public static boolean overlayClear(Minecraft client) {
		return client.gui.overlay() == null;
	}

	public static void removeOverlay(Minecraft client) {
		client.gui.setOverlay(null);
	}

	public static boolean isCurrentOverlay(Minecraft client, Object overlay) {
		return client.gui.overlay() == overlay;
	}

	public static void finish(Minecraft client) {
		// Called every client tick by TitleScreenInjector, so any unmet condition simply returns
		// and the check runs again on the next tick.
		if (ClientStartupCompletion.finished()
				|| !titleReady(client)
				|| !overlayClear(client)) {
			return;
		}
		ClientStartupCompletion.finish();
	}
}
