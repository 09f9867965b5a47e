// Stand-in for Fabric (no registry here serves it); written from this project's callers.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;

/** Called when the server's commands are registered. */
@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new Event<>(all -> (dispatcher, registries, selection) ->
        all.forEach(l -> l.register(dispatcher, registries, selection)));

    void register(CommandDispatcher<CommandSourceStack> dispatcher, RegistryAccess registries,
                  Commands.CommandSelection selection);
}
