/*
 * Mod entry point that registers the mod's common config spec, sends config load and reload events
 * to ServerWebhookConfig so its static settings are filled in, and registers three webhook
 * listeners plus the command setup on the game event bus.
 */
package com.fenverix;

import com.mojang.logging.LogUtils;
import com.fenverix.command.FenveRixCommands;
import com.fenverix.event.PlayerConnectionEventListener;
import com.fenverix.event.PlayerGameplayWebhookListener;
import com.fenverix.event.ServerLifecycleWebhookListener;
import com.fenverix.webhook.WebhookHttpClient;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(FenveRixMod.MOD_ID)
public final class FenveRixMod {

	public static final String MOD_ID = "fenverix";
	public static final Logger LOGGER = LogUtils.getLogger();

	public FenveRixMod() {
		ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, ServerWebhookConfig.SPEC, ServerWebhookConfig.CONFIG_FILE_NAME);
		IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
		// These config handlers go on the mod event bus, which carries the config Loading and
		// Reloading events, while the listeners below go on MinecraftForge.EVENT_BUS.
		modEventBus.addListener(ServerWebhookConfig::onModConfigLoading);
		modEventBus.addListener(ServerWebhookConfig::onModConfigReloading);
		// One client instance is handed to all three listeners, so any state it holds is shared by
		// every kind of event they send.
		WebhookHttpClient httpClient = new WebhookHttpClient();
		MinecraftForge.EVENT_BUS.register(new PlayerConnectionEventListener(httpClient));
		MinecraftForge.EVENT_BUS.register(new PlayerGameplayWebhookListener(httpClient));
		MinecraftForge.EVENT_BUS.register(new ServerLifecycleWebhookListener(httpClient));
		MinecraftForge.EVENT_BUS.addListener(FenveRixCommands::onRegisterCommands);
	}
}
