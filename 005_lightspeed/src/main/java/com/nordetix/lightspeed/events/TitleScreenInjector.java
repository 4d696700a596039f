/*
 * Records client startup milestones and draws a startup-time line on the title screen.
 * Resource-load and title-screen-init events mark metrics, and each client tick passes the client
 * to ClientStartupState.finish. Title-screen init counts the branding lines into a static field
 * that rendering reads to place the text just above them.
 */
package com.nordetix.lightspeed.events;

import com.nordetix.lightspeed.client.startup.ClientStartupState;
import com.nordetix.lightspeed.client.startup.StartupTimeText;
import com.nordetix.lightspeed.config.LightspeedConfig;
import com.nordetix.lightspeed.startup.metrics.StartupMetrics;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientResourceLoadFinishedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.internal.BrandingControl;

@EventBusSubscriber(modid = "lightspeed", value = Dist.CLIENT)
public final class TitleScreenInjector
{
	/**
	 * Starts at 1 so the text has an offset before any title screen has counted lines.
	 */
	private static int brandingLines = 1;

	@SubscribeEvent
	public static void onResourcesReady(ClientResourceLoadFinishedEvent event)
	{
		// Only the first resource load marks the milestone; later reloads skip it.
		if (event.isInitial()) {
			StartupMetrics.mark("client-initialization-complete");
		}
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event)
	{
		ClientStartupState.finish(Minecraft.getInstance());
	}

	@SubscribeEvent
	public static void onScreenInit(ScreenEvent.Init.Post event)
	{
		if (event.getScreen() instanceof TitleScreen) {
			StartupMetrics.mark("title-screen-init");
			// Keeps the last index plus one; if the callback never runs, the previous count stays.
			BrandingControl.forEachLine(true, false, (index, line) -> brandingLines = index + 1);
		}
	}

	@SubscribeEvent
	public static void onScreenRender(ScreenEvent.Render.Post event)
	{
		if (!LightspeedConfig.COMMON.showStartupTime.get()) return;
		Minecraft client = Minecraft.getInstance();
		if (!(event.getScreen() instanceof TitleScreen) || !ClientStartupState.overlayClear(client) ||
				StartupTimeText.get() == null) {
			return;
		}

		// With guiHeight 240 and two branding lines, y is 240 - 10 - 20 = 210.
		event.getGuiGraphics().text(
			client.font,
			StartupTimeText.get(),
			2,
			event.getGuiGraphics().guiHeight() - 10 - brandingLines * 10,
			-1
		);
	}

}
