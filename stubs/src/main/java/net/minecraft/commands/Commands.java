// Stand-in for Minecraft's Commands: the server's dispatcher with the game's /gamemode, and running a command.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;

import org.apache.logging.log4j.LogManager;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        // Minecraft's /gamemode takes an optional player selector that can target other players;
        // this stub accepts only the literal @s there.
        dispatcher.register(literal("gamemode").requires(source -> source.hasPermission(2))
                .then(argument("gamemode", StringArgumentType.word())
                        .executes(Commands::setOwnGameMode)
                        .then(literal("@s").executes(Commands::setOwnGameMode))));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    private static int setOwnGameMode(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String name = StringArgumentType.getString(context, "gamemode");
        GameType gameType = GameType.byName(name, null);
        if (gameType == null) {
            throw new CommandSyntaxException("Unknown game mode: " + name);
        }
        if (!(context.getSource().getEntity() instanceof ServerPlayer player)) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        // The result is ignored, so feedback and 1 follow even when the mode was already set;
        // Minecraft reports and counts only players whose mode changed.
        player.setGameMode(gameType);
        context.getSource().sendSuccess(() -> Component.literal("Set own game mode to " + gameType.getName()), true);
        return 1;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Parses, posts CommandEvent (a cancelled one does not run), then runs; errors go to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        ParseResults<CommandSourceStack> parse = dispatcher.parse(command.startsWith("/") ? command.substring(1) : command, source);
        if (NeoForge.EVENT_BUS.post(new CommandEvent(parse)).isCanceled()) {
            return;
        }
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
            LogManager.getLogger().error("Command '{}' failed", command, e);
        }
    }
}
