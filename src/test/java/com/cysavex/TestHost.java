package com.cysavex;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.cysavex.config.AuthConfig;

import launcher.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Loads the mod once through the launcher's host, as NeoForge loads it once per game run, and
 * starts a fresh dedicated server with an empty data folder and the config file's values for each
 * test; players that join without the mod are let in, and the grace period is one second.
 */
public abstract class TestHost {
    public static final Path GAME_DIR;

    static {
        try {
            GAME_DIR = Files.createTempDirectory("solsauthlogin-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Launcher.loadMod(GAME_DIR, Dist.CLIENT);
    }

    protected MinecraftServer server;

    @BeforeEach
    void startServer() {
        server = start(true);
        AuthConfig.SERVER.requireClientMod.set(false);
        AuthConfig.SERVER.gracePeriodSeconds.set(1);
    }

    @AfterEach
    void stopServer() {
        Launcher.stopServer(server);
    }

    public static Path dataDir() {
        return GAME_DIR.resolve("solsauthlogin");
    }

    public static MinecraftServer start(boolean dedicated) {
        deleteTree(dataDir());
        Launcher.loadConfigs();
        return Launcher.startServer(new MinecraftServer(dedicated));
    }

    public static void deleteTree(Path path) {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> files = Files.walk(path)) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs server ticks, as the server thread would, until the condition holds. */
    public static void tickUntil(MinecraftServer server, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not reached in time");
            }
            Launcher.tick(server);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static boolean saw(ServerPlayer player, String text) {
        return player.seen.stream().anyMatch(line -> line.contains(text));
    }

    public static boolean kicked(ServerPlayer player) {
        return player.connection.isDisconnecting();
    }

    public static void command(ServerPlayer player, String command) {
        player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    public static void console(MinecraftServer server, String command) {
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
    }

    /** Registers through the command and ticks until the player is playing. */
    public static ServerPlayer registered(MinecraftServer server, String name) {
        ServerPlayer player = Launcher.join(server, name);
        command(player, "/register secret1 secret1");
        untilPlaying(player);
        return player;
    }

    /** Ticks until the player is authenticated and the grace period is over. */
    public static void untilPlaying(ServerPlayer player) {
        tickUntil(player.getServer(), () -> CysaVexMod.getSessionManager().isAuthenticated(player.getUUID())
                && !CysaVexMod.getSessionManager().isInGracePeriod(player.getUUID()));
    }
}
