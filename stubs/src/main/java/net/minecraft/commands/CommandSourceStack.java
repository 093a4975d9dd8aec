// Stand-in for Minecraft's CommandSourceStack: a permission level and where replies go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
	private final int permissionLevel;
	private final Consumer<String> output;

	public CommandSourceStack(int permissionLevel, Consumer<String> output) {
		this.permissionLevel = permissionLevel;
		this.output = output;
	}

	/** hasPermission */
	public boolean m_6761_(int level) {
		return permissionLevel >= level;
	}

	/** sendSuccess */
	public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
		// broadcastToOps is ignored here; in Minecraft, true also informs the online operators.
		output.accept(message.get().getString());
	}

	/** sendFailure */
	public void m_81352_(Component message) {
		output.accept(message.getString());
	}
}
