// Stand-in for the host: plays NeoForge loading this mod, a Minecraft server running it (dedicated, or
// integrated with --integrated) and the local game client, driven by console lines. It does the
// host's part only; all auth logic is the mod's own.
package launcher;

import com.cysavex.CysaVexMod;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class Launcher {
    private static final AtomicInteger NEXT_PORT = new AtomicInteger(50000);
    private static ModContainer container;

    private Launcher() {
    }

    /**
     * NeoForge's part, once per game run: construct the mod with its mod bus, load the configs it
     * registered, then let it register its payloads.
     */
    public static synchronized void loadMod(Path gameDir, Dist dist) {
        if (container != null) {
            return;
        }
        FMLEnvironment.dist = dist;
        FMLPaths.loadAbsolutePaths(gameDir);
        Minecraft.getInstance().gameDirectory = gameDir.toFile();
        IEventBus modBus = BusBuilder.builder().build();
        container = new ModContainer(CysaVexMod.MOD_ID);
        new CysaVexMod(modBus, container);
        loadConfigs();
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    /** Reads each registered config file into its spec, as NeoForge does when it loads a config. */
    public static void loadConfigs() {
        for (ModConfig config : container.getConfigs()) {
            CommentedFileConfig file = CommentedFileConfig.builder(
                    FMLPaths.CONFIGDIR.get().resolve(config.fileName())).sync().build();
            file.load();
            config.spec().acceptConfig(file);
        }
    }

    /** The server's start: starting, its commands registered, started. */
    public static MinecraftServer startServer(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        // NeoForge posts RegisterCommandsEvent when the server loads its data packs, which is
        // before ServerStartingEvent, and again on each reload; here it is posted only once, after
        // starting.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    /** The server's stop: stopping is posted before players are saved, then everyone leaves. */
    public static void stopServer(MinecraftServer server) {
        // The game also posts ServerStoppedEvent once the server has stopped; nothing here posts
        // it.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.getPlayerList().saveAll();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            server.getPlayerList().remove(player);
        }
        if (FMLEnvironment.dist == Dist.CLIENT) {
            LocalClient.tick();
        }
    }

    public static GameProfile offlineProfile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /** A player whose client lacks this mod joins from this machine at the world spawn. */
    public static ServerPlayer join(MinecraftServer server, String name) {
        return join(server, name, Set.of(), payload -> { });
    }

    static ServerPlayer join(MinecraftServer server, String name, Set<CustomPacketPayload.Type<?>> channels,
                             Consumer<CustomPacketPayload> client) {
        ServerPlayer player = new ServerPlayer(server.overworld(), offlineProfile(name));
        BlockPos spawn = server.overworld().getSharedSpawnPos();
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
        player.connection = new ServerGamePacketListenerImpl(player,
                new InetSocketAddress(InetAddress.getLoopbackAddress(), NEXT_PORT.getAndIncrement()), channels, client);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** One tick of the game: the server's, then the local client's. */
    public static void tick(MinecraftServer server) {
        server.tickServer();
        if (FMLEnvironment.dist == Dist.CLIENT) {
            LocalClient.tick();
        }
    }

    /** Posts the game's event for an action of the player; true when no handler cancelled it. */
    public static boolean act(ServerPlayer player, String action, ServerPlayer other) {
        ServerLevel level = player.serverLevel();
        // Unlike the game, break, place, use, hit, useitem, interact and attack change nothing in
        // the world, whatever the handlers decide; only whether an event was cancelled is
        // reported.
        switch (action) {
            case "break":
                return post(new BlockEvent.BreakEvent(player));
            case "place":
                return post(new BlockEvent.EntityPlaceEvent(player));
            case "use":
                return post(new PlayerInteractEvent.RightClickBlock(player));
            case "hit":
                return post(new PlayerInteractEvent.LeftClickBlock(player));
            case "useitem":
                return post(new PlayerInteractEvent.RightClickItem(player));
            case "interact":
                return post(new PlayerInteractEvent.EntityInteract(player))
                        && post(new PlayerInteractEvent.EntityInteractSpecific(player));
            case "attack":
                return post(new AttackEntityEvent(player))
                        && post(new LivingIncomingDamageEvent(other, new DamageSource(player)));
            case "hurt":
                if (!post(new LivingIncomingDamageEvent(player, new DamageSource(null)))) {
                    return false;
                }
                // A fixed 4 health is taken whatever the source. Reaching zero posts no
                // LivingDeathEvent, unlike the game, which computes the damage and kills the
                // player at zero.
                player.setHealth(player.getHealth() - 4);
                return true;
            case "die":
                if (!post(new LivingDeathEvent(player, new DamageSource(null)))) {
                    return false;
                }
                // The game respawns a dead player as a new ServerPlayer after the respawn screen;
                // here the same player is healed to full at once.
                player.setHealth(player.getMaxHealth());
                player.show("message", player.getName().getString() + " died and respawned");
                return true;
            case "pickup":
                ItemEntityPickupEvent.Pre pickup = new ItemEntityPickupEvent.Pre(player);
                NeoForge.EVENT_BUS.post(pickup);
                return pickup.canPickup() != TriState.FALSE;
            case "drop":
                ItemEntity item = new ItemEntity(level, player);
                return post(new ItemTossEvent(item, player)) && level.addFreshEntity(item);
            case "open":
                AbstractContainerMenu chest = new AbstractContainerMenu("chest");
                player.containerMenu = chest;
                NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player));
                return player.containerMenu == chest;
            default:
                throw new IllegalArgumentException("Unknown action: " + action);
        }
    }

    private static boolean post(Event event) {
        NeoForge.EVENT_BUS.post(event);
        return !(event instanceof ICancellableEvent cancellable && cancellable.isCanceled());
    }

    /** A chat line: everyone sees it unless a handler cancelled it. */
    public static boolean chat(ServerPlayer player, String text) {
        if (!post(new ServerChatEvent(player))) {
            return false;
        }
        // The line is built from the typed text alone; in NeoForge a handler may replace the
        // message through the event, and that new message is broadcast.
        String line = "<" + player.getName().getString() + "> " + text;
        player.getServer().getPlayerList().getPlayers().forEach(p -> p.show("chat", line));
        return true;
    }

    public static String status(ServerPlayer player) {
        Abilities abilities = player.getAbilities();
        return String.format(Locale.ROOT,
                "%s at %s %.2f %.2f %.2f, mode %s, flying %s, walk speed %.2f, fly speed %.2f, health %.1f, open %s",
                player.getName().getString(), player.serverLevel().dimension().location(), player.getX(),
                player.getY(), player.getZ(), player.gameMode.getGameModeForPlayer().getName(), abilities.flying,
                abilities.getWalkingSpeed(), abilities.getFlyingSpeed(), player.getHealth(), player.containerMenu);
    }

    /** A screen of another mod, which the client lock holds back while login is pending. */
    public static class ModScreen extends Screen {
    }

    public static void main(String[] args) throws Exception {
        loadMod(Path.of("run"), Dist.CLIENT);
        MinecraftServer server = new MinecraftServer(!Arrays.asList(args).contains("--integrated"));
        server.setOutput(System.out::println);
        startServer(server);
        System.out.println("Server started. Type: join NAME, NAME /command, NAME text, /command, op NAME, "
                + "NAME break|place|use|hit|useitem|hurt|die|pickup|drop|open, NAME interact|attack OTHER, "
                + "NAME move X Y Z, NAME sneak|sprint, tp NAME DIMENSION X Y Z, summon TAG, status NAME, "
                + "leave NAME, connect NAME, screen chest|mod|vanilla|none, camera third, press inventory, "
                + "client, wait SECONDS, stop");

        Thread serverThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                long start = System.nanoTime();
                tick(server);
                long sleep = 50 - (System.nanoTime() - start) / 1_000_000;
                try {
                    Thread.sleep(Math.max(1, sleep));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }, "Server thread");
        serverThread.start();

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            String input = line.trim();
            if (input.equals("stop")) {
                break;
            }
            if (input.startsWith("wait ")) {
                Thread.sleep((long) (Double.parseDouble(input.substring(5).trim()) * 1000));
                continue;
            }
            if (!input.isEmpty()) {
                server.execute(() -> handle(server, input));
            }
        }
        server.execute(() -> {
            stopServer(server);
            Thread.currentThread().interrupt();
        });
        serverThread.join();
        System.out.println("Server stopped.");
        System.exit(0);
    }

    /** One console line, on the server thread. */
    private static void handle(MinecraftServer server, String input) {
        String[] words = input.split("\\s+");
        try {
            if (input.startsWith("/")) {
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), input);
                return;
            }
            switch (words[0]) {
                case "join" -> join(server, words[1]);
                case "connect" -> LocalClient.connect(server, words[1]);
                case "screen" -> Minecraft.getInstance().setScreen(switch (words[1]) {
                    case "chest" -> new AbstractContainerScreen<>();
                    case "mod" -> new ModScreen();
                    case "vanilla" -> new Screen();
                    default -> null;
                });
                case "camera" -> Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK);
                case "press" -> Minecraft.getInstance().options.keyInventory.press();
                case "client" -> {
                    Minecraft client = Minecraft.getInstance();
                    System.out.println("client: camera " + client.options.getCameraType() + ", screen " + client.screen
                            + ", inventory key presses queued " + client.options.keyInventory.getClickCount()
                            + ", held " + client.options.keyInventory.isDown());
                }
                case "op" -> server.getPlayerList().op(offlineProfile(words[1]));
                case "leave" -> server.getPlayerList().remove(player(server, words[1]));
                case "status" -> System.out.println(status(player(server, words[1])));
                case "tp" -> player(server, words[1]).teleportTo(server.getLevel(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]), Double.parseDouble(words[5]), 0, 0);
                case "summon" -> {
                    ArmorStand stand = new ArmorStand(server.overworld());
                    stand.getTags().add(words[1]);
                    server.overworld().addFreshEntity(stand);
                    System.out.println("Summoned an armor stand tagged " + words[1]);
                }
                default -> playerLine(server, player(server, words[0]), input.substring(words[0].length()).trim());
            }
        } catch (RuntimeException e) {
            System.out.println("Cannot do '" + input + "': " + e.getMessage());
        }
    }

    private static void playerLine(MinecraftServer server, ServerPlayer player, String rest) {
        String[] words = rest.split("\\s+");
        if (rest.startsWith("/")) {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), rest);
        } else if (words[0].equals("move")) {
            player.moveTo(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    player.getYRot(), player.getXRot());
        } else if (words[0].equals("sneak")) {
            player.setShiftKeyDown(true);
        } else if (words[0].equals("sprint")) {
            player.setSprinting(true);
        } else if (Set.of("break", "place", "use", "hit", "useitem", "hurt", "die", "pickup", "drop", "open",
                "interact", "attack").contains(words[0])) {
            ServerPlayer other = words.length > 1 ? player(server, words[1]) : null;
            boolean through = act(player, words[0], other);
            System.out.println(player.getName().getString() + " " + words[0] + ": " + (through ? "went through" : "blocked"));
        } else if (!chat(player, rest)) {
            System.out.println(player.getName().getString() + " chat: blocked");
        }
    }

    private static ServerPlayer player(MinecraftServer server, String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name + " is online");
        }
        return player;
    }
}
