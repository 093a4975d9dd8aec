package com.fenverix.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.fenverix.ServerWebhookConfig;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;

public final class FenveRixCommands {
	private FenveRixCommands() {
	}

	public static void onRegisterCommands(RegisterCommandsEvent event) {
		// Registers "/fenverix reload". The root literal has no executes, so only the reload
		// subcommand runs, and only for sources that pass the requires check.
		event.getDispatcher().register(
			LiteralArgumentBuilder.<CommandSourceStack>literal("fenverix")
				.then(
					LiteralArgumentBuilder.<CommandSourceStack>literal("reload")
						.requires(src -> src.m_6761_(2))
						.executes(ctx -> {
							// Returns 1 on success and 0 on failure, so the command result
							// reflects whether the reload worked.
							boolean ok = ServerWebhookConfig.reloadFromDisk();
							if (ok) {
								ctx.getSource().m_288197_(
									() -> Component.m_237113_("[fenverix] Configuration reloaded from fenverix-server.toml."),
									true
								);
								return 1;
							}
							ctx.getSource().m_81352_(Component.m_237113_("[fenverix] Config reload failed; see server log."));
							return 0;
						})));
	}
}
