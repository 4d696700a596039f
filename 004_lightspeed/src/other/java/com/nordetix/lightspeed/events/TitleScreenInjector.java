/*
 * Client-only event subscriber that records startup metrics on the first resource load and on
 * title-screen init. It also calls ClientStartupState.finish on every tick and draws the
 * startup-time text on the title screen. The text sits above NeoForge's branding lines, whose
 * count is kept in a static field shared between init and render.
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
public final class TitleScreenInjector {
	/**
	 * Defaults to 1 until a title screen is initialised; the value then carries over to later
	 * renders.
	 */
	private static int brandingLines = 1;

	@SubscribeEvent
	public static void onResourcesReady(ClientResourceLoadFinishedEvent event) {
		if (event.isInitial()) {
			StartupMetrics.mark("client-initialization-complete");
		}
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		ClientStartupState.finish(Minecraft.getInstance());
	}

	@SubscribeEvent
	public static void onScreenInit(ScreenEvent.Init.Post event) {
		if (!(event.getScreen() instanceof TitleScreen))
			return;

		StartupMetrics.mark("title-screen-init");
		// The callback runs once per branding line, so the last call leaves the count; three lines
		// give indexes 0 to 2, and the count is 3.
		BrandingControl.forEachLine(true, false, (index, line) -> brandingLines = index + 1);
	}

	@SubscribeEvent
	public static void onScreenRender(ScreenEvent.Render.Post event) {
		Minecraft client = Minecraft.getInstance();
		// Reads the config each frame, so toggling it takes effect without reinitialising.
		if (!LightspeedConfig.COMMON.showStartupTime.get() || !(event.getScreen() instanceof TitleScreen))
			return;
		// Hides the text while a loading overlay is still shown.
		if (!ClientStartupState.overlayClear(client)) return;

		String startupText = StartupTimeText.get();
		if (startupText == null) return;

		// With a GUI height of 240 and 3 branding lines, the text is drawn at y = 240 - 10 - 30 =
		// 200, x = 2, in opaque white.
		event.getGuiGraphics().text(
				client.font,
				startupText,
				2,
				event.getGuiGraphics().guiHeight() - 10 - (brandingLines * 10),
				0xFFFFFFFF);
	}
}
