/*
 * Registers an operator-only command tree, under a long name and a short alias that redirects into
 * it, for reading and editing the policy object returned by BuildprintPolicyFabric.policy(). Each
 * editing subcommand changes that policy through one setter and then passes through changed, which
 * saves it, broadcasts it and reports how many players received it. The reload subcommand goes
 * through BuildprintPolicyFabric.reload instead. The status path only reads: it prints each
 * feature, the three numeric caps, the note and a count of online players running Buildprint.
 * Brigadier range-checks integer arguments before any handler runs, while feature ids are checked
 * by hand.
 */
package com.brivezo.policy.fabric;

import com.brivezo.policy.common.Policy;
import com.brivezo.policy.common.PolicyFeature;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Arrays;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * /buildprintpolicy (alias /bppolicy) — server owner side of the policy. Every change is saved and
 * broadcast to connected Buildprint clients, and the owner is told how many players it was sent to.
 */
final class PolicyCommand {
    /**
     * Holds only static members, so the private constructor keeps it from being instantiated.
     */
    private PolicyCommand() {}

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The returned root node is kept so the alias below can redirect into its children. Each
        // numeric cap accepts 0, which the handlers and status treat as no cap. Printer speed and
        // range are bounded above by Policy constants, while paste-max is bounded only by the int
        // range. message clear reuses setMessage with an empty string.
        LiteralCommandNode<CommandSourceStack> root = dispatcher.register(
            Commands.literal("buildprintpolicy")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(c -> status(c.getSource()))
                .then(Commands.literal("status").executes(c -> status(c.getSource())))
                .then(Commands.literal("enable").then(featureArg().executes(c -> setFeature(c, true))))
                .then(Commands.literal("disable").then(featureArg().executes(c -> setFeature(c, false))))
                .then(Commands.literal("printer-speed")
                    .then(Commands.argument("blocks", IntegerArgumentType.integer(0, Policy.PRINTER_SPEED_MAX))
                        .executes(c -> setSpeed(c, IntegerArgumentType.getInteger(c, "blocks")))))
                .then(Commands.literal("printer-range")
                    .then(Commands.argument("blocks", IntegerArgumentType.integer(0, Policy.PRINTER_RANGE_MAX))
                        .executes(c -> setRange(c, IntegerArgumentType.getInteger(c, "blocks")))))
                .then(Commands.literal("paste-max")
                    .then(Commands.argument("blocks", IntegerArgumentType.integer(0))
                        .executes(c -> setPasteMax(c, IntegerArgumentType.getInteger(c, "blocks")))))
                .then(Commands.literal("message")
                    .then(Commands.literal("set")
                        .then(Commands.argument("text", StringArgumentType.greedyString())
                            .executes(c -> setMessage(c, StringArgumentType.getString(c, "text")))))
                    .then(Commands.literal("clear")
                        .executes(c -> setMessage(c, ""))))
                .then(Commands.literal("reload").executes(c -> reload(c.getSource()))));

        // With redirect, /bppolicy followed by a subcommand is parsed against the children of
        // /buildprintpolicy, so every subcommand works under both names. The alias's own executes
        // handles bare /bppolicy, and it repeats the permission requirement because the alias node
        // is the one checked when it is typed.
        dispatcher.register(
            Commands.literal("bppolicy")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(c -> status(c.getSource()))
                .redirect(root));
    }

    /**
     * word() accepts any single token, and the suggestions only offer the known ids as hints, so
     * setFeature must still validate what was typed.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> featureArg() {
        return Commands.argument("feature", StringArgumentType.word())
            .suggests((c, b) -> SharedSuggestionProvider.suggest(
                Arrays.stream(PolicyFeature.values()).map(PolicyFeature::id), b));
    }

    /**
     * Returns 0 and sends a failure listing every known id when the typed id does not resolve;
     * otherwise it updates the policy and returns the 1 from changed.
     */
    private static int setFeature(CommandContext<CommandSourceStack> c, boolean allowed) {
        String id = StringArgumentType.getString(c, "feature");
        PolicyFeature f = PolicyFeature.byId(id);
        if (f == null) {
            c.getSource().sendFailure(Component.literal("Unknown feature '" + id + "'. Known: "
                + String.join(", ", Arrays.stream(PolicyFeature.values()).map(PolicyFeature::id).toList())));
            return 0;
        }
        BuildprintPolicyFabric.policy().setAllowed(f, allowed);
        return changed(c.getSource(), f.displayName() + (allowed ? " is now allowed." : " is now turned off."));
    }

    /**
     * A value of 0 is stored as is and reported as removing the cap; for example, 1 reads as "1
     * block per tick" and 5 as "5 blocks per tick".
     */
    private static int setSpeed(CommandContext<CommandSourceStack> c, int blocks) {
        BuildprintPolicyFabric.policy().setPrinterMaxBlocksPerTick(blocks);
        return changed(c.getSource(), blocks == 0
            ? "Printer speed is no longer capped."
            : "Printer speed capped at " + blocks + " block" + (blocks == 1 ? "" : "s") + " per tick.");
    }

    private static int setRange(CommandContext<CommandSourceStack> c, int blocks) {
        BuildprintPolicyFabric.policy().setPrinterMaxRange(blocks);
        return changed(c.getSource(), blocks == 0
            ? "Printer range is no longer capped."
            : "Printer range capped at " + blocks + " block" + (blocks == 1 ? "" : "s") + ".");
    }

    private static int setPasteMax(CommandContext<CommandSourceStack> c, int blocks) {
        BuildprintPolicyFabric.policy().setPasteMaxBlocks(blocks);
        return changed(c.getSource(), blocks == 0
            ? "Paste size is no longer capped."
            : "One paste may now change at most " + blocks + " block" + (blocks == 1 ? "" : "s") + ".");
    }

    /**
     * Because the check is isBlank, a whitespace-only text is reported as a cleared note even
     * though that text is stored unchanged.
     */
    private static int setMessage(CommandContext<CommandSourceStack> c, String text) {
        BuildprintPolicyFabric.policy().setMessage(text);
        return changed(c.getSource(), text.isBlank() ? "Note cleared." : "Note set.");
    }

    /**
     * Shared tail of every edit: saveAndBroadcast returns how many players the policy was sent to,
     * and that count is appended in gray. Passing true to sendSuccess lets this feedback also
     * reach other operators and the log, whereas status passes false.
     */
    private static int changed(CommandSourceStack source, String what) {
        int sent = BuildprintPolicyFabric.saveAndBroadcast(source.getServer());
        source.sendSuccess(() -> Component.literal(what + " ").withStyle(ChatFormatting.WHITE)
            .append(Component.literal(sentNote(sent)).withStyle(ChatFormatting.GRAY)), true);
        return 1;
    }

    /**
     * Reloads through BuildprintPolicyFabric, which also returns a recipient count; the message
     * shows only the file name, not the full path.
     */
    private static int reload(CommandSourceStack source) {
        int sent = BuildprintPolicyFabric.reload(source.getServer());
        source.sendSuccess(() -> Component.literal("Reloaded " + BuildprintPolicyFabric.store().file().getFileName()
                + ". ").append(Component.literal(sentNote(sent)).withStyle(ChatFormatting.GRAY)), true);
        return 1;
    }

    /**
     * For example, 0 gives "Sent to 0 players" and 1 gives "Sent to 1 player".
     */
    private static String sentNote(int sent) {
        return "Sent to " + sent + " player" + (sent == 1 ? "" : "s") + " with Buildprint.";
    }

    /**
     * Prints a header, one line per PolicyFeature in declaration order, the three caps, the note
     * and a player tally, all with broadcast off so only the caller sees them; it always returns
     * 1.
     */
    private static int status(CommandSourceStack source) {
        Policy p = BuildprintPolicyFabric.policy();
        source.sendSuccess(() -> Component.literal("Buildprint Policy").withStyle(ChatFormatting.GOLD), false);
        for (PolicyFeature f : PolicyFeature.values()) {
            boolean on = p.allows(f);
            MutableComponent line = Component.literal("  " + f.displayName() + ": ").withStyle(ChatFormatting.WHITE)
                .append(Component.literal(on ? "allowed" : "off").withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED))
                .append(Component.literal("  " + f.id()).withStyle(ChatFormatting.DARK_GRAY));
            // line is a new local on each pass through the loop, so each supplier captures its own
            // component.
            source.sendSuccess(() -> line, false);
        }
        source.sendSuccess(() -> Component.literal("  Printer speed cap: " + cap(p.printerMaxBlocksPerTick(), " blocks/tick")).withStyle(ChatFormatting.GRAY), false);
        source.sendSuccess(() -> Component.literal("  Printer range cap: " + cap(p.printerMaxRange(), " blocks")).withStyle(ChatFormatting.GRAY), false);
        source.sendSuccess(() -> Component.literal("  Paste size cap: " + cap(p.pasteMaxBlocks(), " blocks")).withStyle(ChatFormatting.GRAY), false);
        source.sendSuccess(() -> Component.literal("  Note: " + (p.message().isEmpty() ? "none" : p.message())).withStyle(ChatFormatting.GRAY), false);

        // Counts every online player and, separately, those for which hasBuildprint returns true.
        int online = 0, withBuildprint = 0;
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            online++;
            if (BuildprintPolicyFabric.hasBuildprint(player)) {
                withBuildprint++;
            }
        }
        // The counters are copied into effectively final locals because the lambda below cannot
        // capture variables that were modified in the loop.
        int total = online, bp = withBuildprint;
        source.sendSuccess(() -> Component.literal("  " + bp + " of " + total + " online player"
            + (total == 1 ? "" : "s") + " run Buildprint.").withStyle(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    /**
     * 0 means no cap and prints "none"; otherwise cap(4, " blocks") gives "4 blocks".
     */
    private static String cap(int value, String unit) {
        return value == 0 ? "none" : value + unit;
    }
}
