/*
 * Holds back players who must authenticate until they log in. On join it opens a pending session,
 * saves the player's abilities and game mode into persistent player data, and moves them to an
 * auth spawn in spectator mode. While the session manager reports a player as unauthenticated or
 * in a grace period, the tick handlers pin their position and abilities, and the high-priority
 * event handlers cancel chat, commands outside a short allow-list, block and entity interaction,
 * damage, death and item movement. A token auto-login either finishes at once or runs a countdown
 * in one-second steps before teleporting the player back, and finishAuthentication then restores
 * the saved state, saves it and ends the grace period. Four concurrent maps keyed by player UUID
 * plus one persisted compound carry this state, and logout, server stop and the single-player
 * bypass all undo it through releaseRestrictionState.
 */
package com.cysavex.events;

import com.cysavex.CysaVexMod;
import com.cysavex.config.AuthConfig;
import com.cysavex.config.AuthenticationPolicy;
import com.cysavex.data.SessionManager;
import com.cysavex.network.AuthNetworkHandler;
import com.cysavex.util.AuthUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class AuthEventHandler {

    /**
     * Entity tag that marks the armor stands cleanupTaggedAuthAnchors discards, both on every
     * logout and through cleanupAllAuthAnchors.
     */
    private static final String AUTH_CAMERA_ANCHOR_TAG = "solsauth_camera_anchor";
    /**
     * Key in the player's persistent data for the compound that holds the pre-restriction
     * abilities and game mode, so readPersistedFrozenState can recover them after the in-memory
     * frozenStates entry is gone.
     */
    private static final String PERSISTED_RESTRICTION_STATE = "solsauthlogin:restriction_state";
    /**
     * Written into every persisted compound; readPersistedFrozenState rejects any compound whose
     * format differs from this value.
     */
    private static final int RESTRICTION_STATE_FORMAT = 1;
    /**
     * Anchor x, y, z per player. preventMovement snaps the player back here when any axis drifts
     * more than 0.01, and teleportToAuthSpawn resets it to the spawn target.
     */
    private static final ConcurrentHashMap<UUID, double[]> lastPositions = new ConcurrentHashMap<>();
    /**
     * Last locked or unlocked value sent to each modded client, so syncClientAuthState sends a
     * packet only when the value changes.
     */
    private static final ConcurrentHashMap<UUID, Boolean> clientAuthStates = new ConcurrentHashMap<>();
    /**
     * In-memory snapshot of what restriction overwrote. releaseRestrictionState removes and
     * applies it, and falls back to the persisted compound when no entry is present.
     */
    private static final ConcurrentHashMap<UUID, FrozenState> frozenStates = new ConcurrentHashMap<>();
    /**
     * Players who ran a permitted self-targeted gamemode spectator command during the grace
     * period. Release then keeps them in spectator instead of restoring the saved mode.
     */
    private static final Set<UUID> spectatorCommandDuringGrace = ConcurrentHashMap.newKeySet();

    /**
     * Compared against names already lowercased and stripped of any namespace prefix by
     * normalizeCommandName, so "/CysaVex:L" also matches "l".
     */
    private static final Set<String> ALLOWED_COMMANDS = new HashSet<>(Arrays.asList("register", "login", "l", "reg"));

    /**
     * Runs at highest priority. The checks run in order: policy bypass, duplicate username, client
     * mod requirement, pending session, durable frozen state. A failure at any check after the
     * bypass disconnects the player before later steps change their game mode or position.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();
        String playerName = player.getName().getString();
        UUID playerId = player.getUUID();

        // Players exempted by AuthenticationPolicy skip every check below; the bypass also undoes
        // any restriction data left from an earlier restricted session.
        if (!requiresAuthentication(player)) {
            bypassSingleplayerAuthentication(player);
            return;
        }

        String currentIP = CysaVexMod.getSessionManager().getPlayerIP(player);
        // A null or blank IP is logged as "unknown" so the log line always has a value.
        String ipDisplay = (currentIP == null || currentIP.trim().isEmpty()) ? "unknown" : currentIP;
        CysaVexMod.LOGGER.info("[AuthMod] Join IP | player={} | ip={}", playerName, ipDisplay);

        boolean registered = CysaVexMod.getCredentialManager().isRegistered(playerName);

        // If the session manager already reports this username as authenticated, the newcomer is
        // kicked and the existing session is left untouched.
        if (AuthConfig.SERVER.preventMultipleLogins.get()
                && CysaVexMod.getSessionManager().isUsernameAuthenticated(playerName, playerId)) {
            player.connection.disconnect(Component.literal(AuthConfig.SERVER.duplicateLoginMessage.get()));
            CysaVexMod.LOGGER.warn("Rejected duplicate login for username: {} from IP: {}", playerName, ipDisplay);
            return;
        }

        if (AuthConfig.SERVER.requireClientMod.get() && !AuthNetworkHandler.hasClientMod(player)) {
            player.connection.disconnect(Component.literal(AuthConfig.SERVER.requireClientModMessage.get()));
            CysaVexMod.LOGGER.warn("Rejected player without client mod: {} from IP: {}", playerName, ipDisplay);
            return;
        }

        // The pending session must exist before the client is locked and before the frozen state
        // is captured. If it cannot be created, the player is disconnected with no restriction
        // applied.
        if (!CysaVexMod.getSessionManager().createPendingSession(player, registered)) {
            player.connection.disconnect(Component.literal("Authentication could not safely save your return location. Please contact an administrator."));
            return;
        }
        syncClientAuthState(player, true);

        // Seeds the anchor with the join point; teleportToAuthSpawn below replaces it with the
        // spawn target.
        lastPositions.put(playerId, new double[]{player.getX(), player.getY(), player.getZ()});
        // The snapshot is written and saved before the game mode changes, so the original mode is
        // stored before spectator replaces it. If saving fails, the pending session is dropped and
        // the player is disconnected.
        FrozenState frozen = prepareDurableFrozenState(player);
        if (frozen == null) {
            CysaVexMod.getSessionManager().removeSession(playerId);
            player.connection.disconnect(Component.literal("Authentication could not safely preserve your player data. Please rejoin or contact an administrator."));
            return;
        }
        frozenStates.put(playerId, frozen);

        // Teleport first, then spectator mode, then the camera reset; teleportToAuthSpawn also
        // records the anchor that preventMovement enforces from the next tick.
        teleportToAuthSpawn(player);
        setPlayerSpectatorMode(player);
        ensureRestrictedCamera(player);

        // The token request goes out only when the client mod is required, the session cache is on
        // and the account exists; handleTokenAutoLogin repeats these checks before accepting a
        // token.
        if (AuthConfig.SERVER.requireClientMod.get() && AuthConfig.SERVER.enableSessionCache.get() && registered) {
            AuthNetworkHandler.sendTokenRequest(player);
        }

        // Registered players get the login prompt and everyone else gets the register prompt, both
        // as chat and as a title.
        if (registered) {
            player.sendSystemMessage(Component.literal(AuthConfig.SERVER.loginPromptMessage.get()));
            AuthUtils.sendTitle(player,
                AuthConfig.SERVER.loginPromptTitleMessage.get(),
                AuthConfig.SERVER.loginPromptSubtitleMessage.get());
        } else {
            player.sendSystemMessage(Component.literal(AuthConfig.SERVER.registerPromptMessage.get()));
            AuthUtils.sendTitle(player,
                AuthConfig.SERVER.registerPromptTitleMessage.get(),
                AuthConfig.SERVER.registerPromptSubtitleMessage.get());
        }
    }

    /**
     * Restores the player before any tracking state is forgotten.
     */
    @SubscribeEvent
    public static void onPlayerLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();
        UUID playerId = player.getUUID();

        // Must run before the map removals below because it reads frozenStates and
        // spectatorCommandDuringGrace. The persisted compound is not cleared here, so a player who
        // leaves while restricted gets the same original mode back from prepareDurableFrozenState
        // on the next join.
        releaseRestrictionState(player);
        // Scans every loaded level on each logout, not just the leaving player's level.
        cleanupOrphanedAuthAnchors(player);
        CysaVexMod.getSessionManager().removeSession(playerId);
        clientAuthStates.remove(playerId);
        lastPositions.remove(playerId);
        frozenStates.remove(playerId);
        spectatorCommandDuringGrace.remove(playerId);

        CysaVexMod.LOGGER.debug("Cleaned up session for: {}", player.getName().getString());
    }

    /**
     * The Pre pass runs before the player's server tick and pins movement.
     */
    @SubscribeEvent
    public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
        handlePlayerTick(event.getEntity(), true);
    }

    /**
     * The Post pass runs after the tick and closes screens and sends reminders.
     */
    @SubscribeEvent
    public static void onPlayerTickPost(PlayerTickEvent.Post event) {
        handlePlayerTick(event.getEntity(), false);
    }

    /**
     * Shared by both tick phases. With true it freezes position and input flags and returns; with
     * false it closes any open container and, for players still unauthenticated, may send the
     * reminder.
     */
    private static void handlePlayerTick(Player eventPlayer, boolean beforeSpectatorServerTick) {
        if (!(eventPlayer instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) eventPlayer;
        UUID playerId = player.getUUID();
        SessionManager sessionManager = CysaVexMod.getSessionManager();
        // With no session manager, nobody is treated as restricted.
        if (sessionManager == null) {
            return;
        }

        boolean unauthenticated = sessionManager.isUnauthenticated(playerId);
        boolean inGracePeriod = sessionManager.isInGracePeriod(playerId);

        // Only unauthenticated and grace-period players are touched; authenticated players return
        // here every tick.
        if (!unauthenticated && !inGracePeriod) {
            return;
        }

        // Called every tick but cheap, because syncClientAuthState sends only when the locked
        // value changes.
        syncClientAuthState(player, true);

        if (beforeSpectatorServerTick) {
            freezePlayerMovement(player);
            enforceClientInputLock(player);
            return;
        }

        applyRestrictionState(player);

        // Players in the grace period are still frozen but get no login reminder.
        if (unauthenticated) {
            showAuthReminder(player);
        }
    }

    /**
     * A player counts as restricted when unauthenticated or in the grace period; a null session
     * manager yields false, so every event handler lets the action through.
     */
    private static boolean isRestricted(UUID playerId) {
        SessionManager sessionManager = CysaVexMod.getSessionManager();
        return sessionManager != null
            && (sessionManager.isUnauthenticated(playerId) || sessionManager.isInGracePeriod(playerId));
    }

    private static void applyRestrictionState(ServerPlayer player) {
        enforceClientInputLock(player);
        forceCloseInventoryScreen(player);
    }

    /**
     * Clears the server-side sneak and sprint flags on each tick so restricted players cannot hold
     * either state.
     */
    private static void enforceClientInputLock(ServerPlayer player) {
        if (player.isShiftKeyDown()) {
            player.setShiftKeyDown(false);
        }
        if (player.isSprinting()) {
            player.setSprinting(false);
        }
    }

    /**
     * Any menu other than the player's own inventory is closed, which repeats each Post tick after
     * onContainerOpen.
     */
    private static void forceCloseInventoryScreen(ServerPlayer player) {
        if (player.containerMenu != player.inventoryMenu) {
            player.closeContainer();
        }
    }

    /**
     * Uses the in-memory snapshot, or the persisted compound when the map has none (for example
     * after a restart). If the player requested spectator during the grace period and is still
     * spectator, it keeps spectator with the saved speeds. Otherwise it restores the saved mode.
     * It returns the snapshot so callers can re-persist it if a later save fails, and it never
     * clears the persisted compound itself.
     */
    private static FrozenState releaseRestrictionState(ServerPlayer player) {
        UUID playerId = player.getUUID();
        FrozenState frozen = frozenStates.remove(playerId);
        if (frozen == null) {
            frozen = readPersistedFrozenState(player);
        }
        boolean keepRequestedSpectator = spectatorCommandDuringGrace.remove(playerId);
        lastPositions.remove(playerId);
        // The camera is reset even when no snapshot exists.
        restorePlayerCamera(player);

        if (frozen == null) {
            return null;
        }

        if (keepRequestedSpectator && player.isSpectator()) {
            restoreCurrentSpectatorAbilities(player, frozen);
            return frozen;
        }

        // Speeds and flying are restored only when restorePlayerGameMode actually switched the
        // mode, which means the player was still spectator; otherwise the abilities are left
        // untouched.
        if (restorePlayerGameMode(player, frozen)) {
            Abilities abilities = player.getAbilities();
            abilities.setWalkingSpeed(frozen.walkSpeed);
            abilities.setFlyingSpeed(frozen.flySpeed);
            // Flying comes back only if the restored mode allows flight. A creative player who was
            // flying keeps flying, while a survival player saved mid-flight lands because mayFly
            // is false.
            abilities.flying = frozen.wasFlying && player.mayFly();
            player.onUpdateAbilities();
        }

        return frozen;
    }

    /**
     * computeIfAbsent builds a snapshot only for a restricted player with no map entry. If the
     * durable save fails, it keeps an in-memory capture of the current abilities and skips the
     * spectator switch and teleport. Either way preventMovement runs.
     */
    private static void freezePlayerMovement(ServerPlayer player) {
        UUID playerId = player.getUUID();
        frozenStates.computeIfAbsent(playerId, id -> {
            FrozenState prepared = prepareDurableFrozenState(player);
            if (prepared == null) {
                return captureFrozenState(player);
            }
            setPlayerSpectatorMode(player);
            teleportToAuthSpawn(player);
            ensureRestrictedCamera(player);
            return prepared;
        });
        preventMovement(player);
    }

    /**
     * The first call only records the position. Later calls compare against the stored anchor,
     * which is never advanced here, so small drifts add up. For example, with an anchor at (10,
     * 64, 10) and a player at (10.02, 64, 10), dx is 0.02, which exceeds 0.01, and the player is
     * teleported back.
     */
    private static void preventMovement(ServerPlayer player) {
        UUID playerId = player.getUUID();
        double[] lastPos = lastPositions.get(playerId);

        if (lastPos == null) {
            lastPositions.put(playerId, new double[]{player.getX(), player.getY(), player.getZ()});
            return;
        }

        double dx = player.getX() - lastPos[0];
        double dy = player.getY() - lastPos[1];
        double dz = player.getZ() - lastPos[2];

        if (Math.abs(dx) > 0.01 || Math.abs(dy) > 0.01 || Math.abs(dz) > 0.01) {
            player.teleportTo(player.serverLevel(), lastPos[0], lastPos[1], lastPos[2], player.getYRot(), player.getXRot());
        }

        // Velocity and fall distance are zeroed every tick, then spectator mode with zero speeds
        // and the player's own camera are reasserted.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0;
        ensureRestrictedFlightState(player);
        ensureRestrictedCamera(player);
    }

    /**
     * Converts the configured seconds to ticks at 20 per second; a non-positive result falls back
     * to 200 ticks. Because the check uses level game time, every restricted player in that level
     * sees the reminder on the same tick. For example, 5 seconds gives 100 ticks, so the reminder
     * fires whenever game time is a multiple of 100.
     */
    private static void showAuthReminder(ServerPlayer player) {
        int reminderIntervalTicks = AuthConfig.SERVER.reminderIntervalSeconds.get() * 20;
        if (reminderIntervalTicks <= 0) {
            reminderIntervalTicks = 200;
        }
        if (player.level().getGameTime() % reminderIntervalTicks != 0) {
            return;
        }

        UUID playerId = player.getUUID();
        int timeRemaining = CysaVexMod.getSessionManager().getTimeoutRemaining(playerId);
        boolean registered = CysaVexMod.getCredentialManager().isRegistered(player.getName().getString());
        String reminderMessage;
        if (registered) {
            reminderMessage = AuthUtils.formatTemplate(AuthConfig.SERVER.authReminderLoginActionBarMessage.get(), timeRemaining);
        } else {
            reminderMessage = AuthUtils.formatTemplate(AuthConfig.SERVER.authReminderRegisterActionBarMessage.get(), timeRemaining);
        }
        AuthUtils.sendActionBar(player, reminderMessage);
    }

    /**
     * Runs at highest priority. Only commands whose source entity is a server player are filtered;
     * console and other sources pass.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCommand(CommandEvent event) {
        if (!(event.getParseResults().getContext().getSource().getEntity() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getParseResults().getContext().getSource().getEntity();
        UUID playerId = player.getUUID();
        SessionManager sessionManager = CysaVexMod.getSessionManager();
        if (sessionManager == null) {
            return;
        }

        boolean unauthenticated = sessionManager.isUnauthenticated(playerId);
        boolean inGracePeriod = sessionManager.isInGracePeriod(playerId);

        if (!unauthenticated && !inGracePeriod) {
            return;
        }

        // For example, "/CysaVex:Login pw" becomes the parts ["CysaVex:Login", "pw"] and the
        // command name "login". The leading slash is stripped if present.
        String fullCommand = event.getParseResults().getReader().getString().trim();
        if (fullCommand.startsWith("/")) {
            fullCommand = fullCommand.substring(1);
        }

        String[] commandParts = fullCommand.split("\\s+");
        String commandName = normalizeCommandName(commandParts.length > 0 ? commandParts[0] : "");

        // The one exception: a player already authenticated but still in the grace period, with
        // permission level 2, running gamemode spectator on themselves. The command is allowed,
        // and the flag makes release keep spectator.
        if (!unauthenticated && inGracePeriod
                && event.getParseResults().getContext().getSource().hasPermission(2)
                && isSelfSpectatorGameModeCommand(commandParts)) {
            spectatorCommandDuringGrace.add(playerId);
            return;
        }

        // Every other command outside the allow-list is cancelled, including during the grace
        // period. For example, "/minecraft:tp 0 0 0" normalizes to "tp" and is blocked.
        if (!ALLOWED_COMMANDS.contains(commandName)) {
            event.setCanceled(true);
            player.sendSystemMessage(Component.literal(AuthConfig.SERVER.actionBlockedMessage.get()));
        }
    }

    /**
     * Without a server object, authentication is always required; otherwise AuthenticationPolicy
     * decides from whether the server is dedicated, whether this player owns the single-player
     * world and the config flag.
     */
    private static boolean requiresAuthentication(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        return server == null || AuthenticationPolicy.requiresAuthentication(
            server.isDedicatedServer(),
            server.isSingleplayerOwner(player.getGameProfile()),
            AuthConfig.SERVER.enableInSingleplayer.get());
    }

    /**
     * Undoes leftover restriction data for an exempt player. It notes whether a persisted compound
     * existed, releases the snapshot, returns the player to any saved position and clears the
     * compound. It saves only if any leftover data existed, and if that save fails it re-persists
     * the snapshot so a later join can retry. Finally it drops the session and unlocks the client.
     */
    private static void bypassSingleplayerAuthentication(ServerPlayer player) {
        UUID playerId = player.getUUID();
        SessionManager sessionManager = CysaVexMod.getSessionManager();
        SessionManager.PositionData originalPos = sessionManager.getOriginalPosition(playerId);
        boolean hadPersistedRecovery = player.getPersistentData().contains(PERSISTED_RESTRICTION_STATE, Tag.TAG_COMPOUND);

        // A restored bypass position must be durable before the volatile recovery data is removed.
        FrozenState restoredRecoveryState = releaseRestrictionState(player);
        // A missing saved position counts as restored, since there is nothing to move the player
        // back to.
        boolean positionRestored = originalPos == null || restoreOriginalPosition(player, originalPos);
        clearPersistedFrozenState(player);
        boolean recoveryChanged = restoredRecoveryState != null || hadPersistedRecovery || originalPos != null;
        // With no leftover data from any of the three sources, nothing is saved.
        boolean bypassDataSaved = !recoveryChanged || savePlayerData(player);
        if (!bypassDataSaved && restoredRecoveryState != null) {
            persistFrozenState(player, restoredRecoveryState);
        }
        // The saved bypass position is acknowledged only when the save succeeded, the teleport
        // happened and a position actually existed.
        if (bypassDataSaved && positionRestored && originalPos != null) {
            sessionManager.acknowledgeSingleplayerBypassSaved(playerId);
        }
        sessionManager.removeSession(playerId);

        clientAuthStates.remove(playerId);
        lastPositions.remove(playerId);
        frozenStates.remove(playerId);
        spectatorCommandDuringGrace.remove(playerId);
        syncClientAuthState(player, false);
        if (recoveryChanged) {
            cleanupOrphanedAuthAnchors(player);
        }

        CysaVexMod.LOGGER.debug("Authentication bypassed for integrated single-player player: {}",
            player.getName().getString());
    }

    /**
     * Finds the level whose dimension id string equals the saved one and falls back to the
     * overworld for unknown ids. It returns false only when there is no server.
     */
    private static boolean restoreOriginalPosition(ServerPlayer player, SessionManager.PositionData originalPos) {
        MinecraftServer server = player.getServer();
        if (server == null) {
            return false;
        }
        ServerLevel targetWorld = null;

        for (ServerLevel world : server.getAllLevels()) {
            if (world.dimension().location().toString().equals(originalPos.dimension)) {
                targetWorld = world;
                break;
            }
        }

        if (targetWorld == null) {
            targetWorld = server.overworld();
        }

        player.teleportTo(targetWorld, originalPos.x, originalPos.y, originalPos.z,
                originalPos.yaw, originalPos.pitch);
        return true;
    }

    /**
     * Lowercases the name and drops everything up to the first colon, so "CysaVex:Login" becomes
     * "login".
     */
    private static String normalizeCommandName(String commandName) {
        // Empty input stays empty and never matches the allow-list; with several colons only the
        // first prefix is dropped, so "a:b:c" becomes "b:c".
        String normalized = commandName.toLowerCase();
        return normalized.contains(":")
                ? normalized.substring(normalized.indexOf(':') + 1)
                : normalized;
    }

    private static boolean isSelfSpectatorGameModeCommand(String[] commandParts) {
        if (commandParts.length < 2 || commandParts.length > 3) {
            return false;
        }

        boolean selfTarget = commandParts.length == 2
                || "@s".equalsIgnoreCase(commandParts[2]);
        return selfTarget
                && "gamemode".equals(normalizeCommandName(commandParts[0]))
                && "spectator".equalsIgnoreCase(commandParts[1]);
    }

    /**
     * Chat from a restricted player is cancelled and answered with the configured notice.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        UUID playerId = player.getUUID();

        if (isRestricted(playerId)) {
            event.setCanceled(true);
            player.sendSystemMessage(Component.literal(AuthConfig.SERVER.authChatBlockedMessage.get()));
        }
    }

    /**
     * Block breaking is cancelled for restricted players; non-player breakers pass through.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getPlayer();
        if (isRestricted(player.getUUID())) {
            event.setCanceled(true);
        }
    }

    /**
     * Block placement is cancelled when the placing entity is a restricted server player.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();
        if (isRestricted(player.getUUID())) {
            event.setCanceled(true);
        }
    }

    /**
     * Cancelling alone is paired with a FAIL result so the right-click reports failure instead of
     * passing on to other handling.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockInteract(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();
        if (isRestricted(player.getUUID())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Left-clicking a block is cancelled for restricted players.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();
        if (isRestricted(player.getUUID())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickAir(PlayerInteractEvent.RightClickEmpty event) {
        // Right-clicks into empty air are left unrestricted.
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickAir(PlayerInteractEvent.LeftClickEmpty event) {
        // Left-clicks into empty air are left unrestricted.
    }

    /**
     * Interacting with an entity is cancelled with a FAIL result.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();
        if (isRestricted(player.getUUID())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * The position-specific entity interaction is blocked in the same way as the general one.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();
        if (isRestricted(player.getUUID())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Melee attacks by restricted players are cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();
        if (isRestricted(player.getUUID())) {
            event.setCanceled(true);
        }
    }

    /**
     * Checks both sides: damage caused by a restricted player is cancelled whoever the victim is,
     * and a restricted player takes no damage from any source. For example, a zombie hitting a
     * player at the auth spawn deals nothing.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDamage(LivingIncomingDamageEvent event) {
        if (event.getSource().getEntity() instanceof ServerPlayer) {
            ServerPlayer attacker = (ServerPlayer) event.getSource().getEntity();
            if (isRestricted(attacker.getUUID())) {
                event.setCanceled(true);
                return;
            }
        }

        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();
        if (isRestricted(player.getUUID())) {
            event.setCanceled(true);
        }
    }

    /**
     * If a death still fires for a restricted player, it is cancelled and health is refilled to
     * the maximum.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();
        if (isRestricted(player.getUUID())) {
            event.setCanceled(true);
            player.setHealth(player.getMaxHealth());
        }
    }

    /**
     * TriState.FALSE forbids the pickup instead of cancelling the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onItemPickup(ItemEntityPickupEvent.Pre event) {
        if (!(event.getPlayer() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getPlayer();
        if (isRestricted(player.getUUID())) {
            event.setCanPickup(TriState.FALSE);
        }
    }

    /**
     * Tossing an item is cancelled for restricted players.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onItemDrop(ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getPlayer();
        if (isRestricted(player.getUUID())) {
            event.setCanceled(true);
        }
    }

    /**
     * Also blocks item entities from joining a level when their owner is a restricted player,
     * covering item spawns that do not go through the toss event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onItemEntityJoinWorld(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof ItemEntity)) {
            return;
        }

        ItemEntity itemEntity = (ItemEntity) event.getEntity();
        if (!(itemEntity.getOwner() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) itemEntity.getOwner();
        if (isRestricted(player.getUUID())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onItemUse(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();
        if (isRestricted(player.getUUID())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * The menu is closed right after it opens, and the Post tick keeps closing any non-inventory
     * menu.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();
        if (isRestricted(player.getUUID())) {
            player.closeContainer();
        }
    }

    /**
     * With teleportToSpawn on, the player goes to the overworld at the world spawn or the
     * configured coordinates, centered on the block, facing yaw 0 and pitch 15. For example, a
     * spawn at (100, 64, -20) becomes (100.5, 64, -19.5). With it off the player stays put, but
     * the anchor is still reset to the current position.
     */
    private static void teleportToAuthSpawn(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        double targetX = player.getX();
        double targetY = player.getY();
        double targetZ = player.getZ();
        float targetYaw = player.getYRot();
        float targetPitch = player.getXRot();

        if (AuthConfig.SERVER.teleportToSpawn.get()) {
            ServerLevel overworld = server.overworld();

            if (AuthConfig.SERVER.useWorldSpawn.get()) {
                BlockPos spawnPos = overworld.getSharedSpawnPos();
                targetX = spawnPos.getX() + 0.5;
                targetY = spawnPos.getY();
                targetZ = spawnPos.getZ() + 0.5;
            } else {
                targetX = AuthConfig.SERVER.customSpawnX.get() + 0.5;
                targetY = AuthConfig.SERVER.customSpawnY.get();
                targetZ = AuthConfig.SERVER.customSpawnZ.get() + 0.5;
            }

            targetYaw = 0.0F;
            targetPitch = 15.0F;

            player.teleportTo(overworld, targetX, targetY, targetZ, targetYaw, targetPitch);
        }

        lastPositions.put(player.getUUID(), new double[]{targetX, targetY, targetZ});
        CysaVexMod.LOGGER.debug("Teleported {} to auth spawn.", player.getName().getString());
    }

    private static void setPlayerSpectatorMode(ServerPlayer player) {
        player.setGameMode(GameType.SPECTATOR);
    }

    /**
     * Forces spectator mode with flying on and both speeds at zero. onUpdateAbilities runs only
     * when a field actually changed, so the abilities update is not pushed every tick.
     */
    private static void ensureRestrictedFlightState(ServerPlayer player) {
        if (!player.isSpectator()) {
            player.setGameMode(GameType.SPECTATOR);
        }

        Abilities abilities = player.getAbilities();
        boolean changed = false;

        if (!abilities.flying) {
            abilities.flying = true;
            changed = true;
        }

        if (abilities.getWalkingSpeed() != 0.0F) {
            abilities.setWalkingSpeed(0.0F);
            changed = true;
        }

        if (abilities.getFlyingSpeed() != 0.0F) {
            abilities.setFlyingSpeed(0.0F);
            changed = true;
        }

        if (changed) {
            player.onUpdateAbilities();
        }
    }

    /**
     * Acts only on a spectator. A saved mode name that GameType does not recognise falls back to
     * survival. The return value tells releaseRestrictionState whether to restore speeds and
     * flying.
     */
    private static boolean restorePlayerGameMode(ServerPlayer player, FrozenState frozen) {
        if (!player.isSpectator()) {
            return false;
        }

        player.setGameMode(GameType.byName(frozen.gameModeName, GameType.SURVIVAL));
        return true;
    }

    /**
     * Used when the player keeps spectator after release. The speeds come from the snapshot, and
     * flying is forced on because spectators always fly.
     */
    private static void restoreCurrentSpectatorAbilities(ServerPlayer player, FrozenState frozen) {
        Abilities abilities = player.getAbilities();
        abilities.setWalkingSpeed(frozen.walkSpeed);
        abilities.setFlyingSpeed(frozen.flySpeed);
        abilities.flying = true;
        player.onUpdateAbilities();
    }

    /**
     * Points the player's camera back at themselves when it is attached to another entity.
     */
    private static void ensureRestrictedCamera(ServerPlayer player) {
        if (player.getCamera() != player) {
            player.setCamera(player);
        }
    }

    /**
     * Same check as ensureRestrictedCamera, applied on release so the player never leaves
     * restriction viewing through another entity.
     */
    private static void restorePlayerCamera(ServerPlayer player) {
        if (player.getCamera() != player) {
            player.setCamera(player);
        }
    }

    /**
     * The player is used only to reach the server; tagged anchors are removed from every level.
     */
    private static void cleanupOrphanedAuthAnchors(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        cleanupTaggedAuthAnchors(server, "logout");
    }

    /**
     * Public entry point that removes every tagged anchor in all levels and labels the log line
     * "server start".
     */
    public static void cleanupAllAuthAnchors(MinecraftServer server) {
        if (server == null) {
            return;
        }
        cleanupTaggedAuthAnchors(server, "server start");
    }

    /**
     * Collects matches per level first and discards them afterwards, so the entity collection is
     * not changed while it is being iterated. It logs only when at least one stand was removed.
     */
    private static void cleanupTaggedAuthAnchors(MinecraftServer server, String context) {
        int totalRemoved = 0;

        for (ServerLevel world : server.getAllLevels()) {
            List<Entity> toRemove = new ArrayList<>();

            for (Entity entity : world.getAllEntities()) {
                if (entity instanceof ArmorStand && entity.getTags().contains(AUTH_CAMERA_ANCHOR_TAG)) {
                    toRemove.add(entity);
                }
            }

            for (Entity entity : toRemove) {
                entity.discard();
            }
            totalRemoved += toRemove.size();
        }

        if (totalRemoved > 0) {
            CysaVexMod.LOGGER.info("Legacy auth camera cleanup on {}: removed {} armor stand anchor(s).", context, totalRemoved);
        }
    }

    /**
     * Does nothing for clients without the mod. put returns the previous value, so a packet goes
     * out on the first call or when the value flips; calling with true on two ticks sends one
     * packet.
     */
    private static void syncClientAuthState(ServerPlayer player, boolean locked) {
        if (!AuthNetworkHandler.hasClientMod(player)) {
            return;
        }

        UUID playerId = player.getUUID();
        Boolean previous = clientAuthStates.put(playerId, locked);
        if (previous != null && previous == locked) {
            return;
        }

        AuthNetworkHandler.sendAuthState(player, locked);
    }

    /**
     * Does nothing unless the session manager confirms an active transition for this auth session
     * id, which makes stale countdown callbacks harmless. It releases the restriction, clears the
     * compound and saves. If the save fails, it re-persists the snapshot and stops with the grace
     * period still running, so the next tick's freezePlayerMovement reads the compound back and
     * restricts the player again. Otherwise it ends the grace period, acknowledges the save and
     * unlocks the client last.
     */
    public static void finishAuthentication(ServerPlayer player, long authSessionId) {
        if (player == null) {
            return;
        }

        SessionManager sessionManager = CysaVexMod.getSessionManager();
        if (sessionManager == null
                || !sessionManager.isAuthenticationTransitionActive(player.getUUID(), authSessionId)) {
            return;
        }

        FrozenState restoredState = releaseRestrictionState(player);
        clearPersistedFrozenState(player);
        if (!savePlayerData(player)) {
            if (restoredState != null) {
                persistFrozenState(player, restoredState);
            }
            CysaVexMod.LOGGER.error(
                    "Kept recovery data for {} because the restored player state could not be saved.",
                    player.getName().getString());
            return;
        }
        // If the grace period cannot be completed, the client stays locked.
        if (!sessionManager.completeGracePeriod(player.getUUID(), authSessionId)) {
            return;
        }
        if (!sessionManager.acknowledgeRestoredPlayerSaved(player.getUUID(), authSessionId)) {
            CysaVexMod.LOGGER.error(
                    "Return-position recovery data for {} was not cleared after save; it will be retried safely on the next login.",
                    player.getName().getString());
        }
        syncClientAuthState(player, false);
    }

    /**
     * Guards run in order: client mod required, still unauthenticated, session cache on, token
     * valid for this name and UUID, no other authenticated login for the name, and a pending
     * session present. Any failure leaves the player restricted, waiting for a manual login.
     */
    public static void handleTokenAutoLogin(ServerPlayer player, String token) {
        UUID playerId = player.getUUID();
        String playerName = player.getName().getString();

        if (!AuthConfig.SERVER.requireClientMod.get()) {
            return;
        }

        if (!CysaVexMod.getSessionManager().isUnauthenticated(playerId)) {
            return;
        }

        if (!AuthConfig.SERVER.enableSessionCache.get()) {
            return;
        }

        if (!CysaVexMod.getCredentialManager().verifyToken(playerName, token, playerId)) {
            CysaVexMod.LOGGER.debug("Invalid token from player: {}", playerName);
            return;
        }

        if (AuthConfig.SERVER.preventMultipleLogins.get()
                && CysaVexMod.getSessionManager().isUsernameAuthenticated(playerName, playerId)) {
            return;
        }

        SessionManager.PendingSession pendingSession = CysaVexMod.getSessionManager().getPendingSession(playerId);
        if (pendingSession == null) {
            return;
        }

        String clientIP = CysaVexMod.getSessionManager().getPlayerIP(player);
        long authSessionId = CysaVexMod.getSessionManager().authenticate(
                playerId, clientIP, pendingSession.sessionId);
        // A result of -1 means the session manager refused the authentication; the player stays in
        // the pending state.
        if (authSessionId == -1) {
            return;
        }

        // The grace period in seconds is inserted into the success chat message and the title
        // subtitle.
        int gracePeriod = AuthConfig.SERVER.gracePeriodSeconds.get();
        player.sendSystemMessage(Component.literal(
            AuthUtils.formatTemplate(AuthConfig.SERVER.autoLoginSuccessMessage.get(), gracePeriod)));
        AuthUtils.sendTitle(player,
            AuthConfig.SERVER.autoLoginTitleMessage.get(),
            AuthUtils.formatTemplate(AuthConfig.SERVER.autoLoginSubtitleMessage.get(), gracePeriod));

        CysaVexMod.LOGGER.info("Player {} auto-authenticated via client token.", playerName);

        handleAutoLoginTeleport(player, authSessionId);
    }

    /**
     * Finishes immediately unless teleporting to spawn and teleporting back are both enabled and a
     * saved original position exists; only then does it start the countdown.
     */
    private static void handleAutoLoginTeleport(ServerPlayer player, long authSessionId) {
        if (!AuthConfig.SERVER.teleportToSpawn.get() || !AuthConfig.SERVER.teleportBackAfterLogin.get()) {
            finishAuthentication(player, authSessionId);
            return;
        }

        SessionManager.PositionData originalPos = CysaVexMod.getSessionManager()
                .getOriginalPosition(player.getUUID());

        if (originalPos == null) {
            finishAuthentication(player, authSessionId);
            return;
        }

        int gracePeriodSeconds = AuthConfig.SERVER.gracePeriodSeconds.get();
        scheduleAutoLoginCountdown(player, originalPos, gracePeriodSeconds, authSessionId);
    }

    /**
     * Without a server nothing is scheduled, and the player remains in the grace period.
     */
    private static void scheduleAutoLoginCountdown(ServerPlayer player, SessionManager.PositionData originalPos,
                                                    int remainingSeconds, long authSessionId) {
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        scheduleAutoLoginCountdown(server, player.getUUID(), originalPos, remainingSeconds, authSessionId);
    }

    /**
     * Each step waits 1000 ms on the mod's scheduler, then hops onto the server thread with
     * server.execute before touching the player. Every step re-checks that the player is online,
     * that the transition is still active and that a saved position remains. A dead player
     * reschedules with the same count, so the countdown pauses. For example, starting at 3, the
     * action bar shows 2 and then 1, and the third step teleports. Starting at 0, the first step
     * teleports after one second.
     */
    private static void scheduleAutoLoginCountdown(MinecraftServer server, UUID playerId,
                                                   SessionManager.PositionData originalPos,
                                                   int remainingSeconds, long authSessionId) {
        CysaVexMod.getScheduler().schedule(() -> {
            server.execute(() -> {
                ServerPlayer onlinePlayer = server.getPlayerList().getPlayer(playerId);
                if (onlinePlayer == null) {
                    return;
                }

                SessionManager sessionManager = CysaVexMod.getSessionManager();
                if (sessionManager == null
                        || !sessionManager.isAuthenticationTransitionActive(playerId, authSessionId)) {
                    return;
                }

                if (sessionManager.getOriginalPosition(playerId) == null) {
                    finishAuthentication(onlinePlayer, authSessionId);
                    return;
                }

                if (!onlinePlayer.isAlive()) {
                    scheduleAutoLoginCountdown(server, playerId, originalPos, remainingSeconds, authSessionId);
                    return;
                }

                int newRemaining = remainingSeconds - 1;

                if (newRemaining <= 0) {
                    ServerLevel targetWorld = null;

                    for (ServerLevel world : server.getAllLevels()) {
                        if (world.dimension().location().toString().equals(originalPos.dimension)) {
                            targetWorld = world;
                            break;
                        }
                    }

                    if (targetWorld == null) {
                        targetWorld = server.overworld();
                    }

                    // The teleport happens before finishAuthentication, so the save inside it
                    // stores the returned position instead of the auth spawn.
                    onlinePlayer.teleportTo(targetWorld, originalPos.x, originalPos.y, originalPos.z,
                            originalPos.yaw, originalPos.pitch);

                    finishAuthentication(onlinePlayer, authSessionId);

                    onlinePlayer.sendSystemMessage(Component.literal(
                        AuthConfig.SERVER.teleportBackSuccessMessage.get()));
                    AuthUtils.sendTitle(onlinePlayer,
                        AuthConfig.SERVER.teleportBackTitleMessage.get(),
                        AuthConfig.SERVER.teleportBackSubtitleMessage.get());

                    CysaVexMod.LOGGER.debug("Auto-login teleport complete for {}", onlinePlayer.getName().getString());
                } else {
                    AuthUtils.sendActionBar(onlinePlayer,
                        AuthUtils.formatTemplate(AuthConfig.SERVER.teleportBackCountdownActionBarMessage.get(), newRemaining));

                    scheduleAutoLoginCountdown(server, playerId, originalPos, newRemaining, authSessionId);
                }
            });
        }, 1000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Immutable snapshot of what restriction overwrites. The game mode is kept by name so it can
     * be written to and read from NBT as a string.
     */
    private static class FrozenState {
        private final float walkSpeed;
        private final float flySpeed;
        private final boolean wasFlying;
        private final String gameModeName;

        private FrozenState(float walkSpeed, float flySpeed, boolean wasFlying, String gameModeName) {
            this.walkSpeed = walkSpeed;
            this.flySpeed = flySpeed;
            this.wasFlying = wasFlying;
            this.gameModeName = gameModeName;
        }
    }

    /**
     * An existing persisted compound wins, so a player restricted again before the compound was
     * cleared keeps their first saved mode instead of having spectator captured. Otherwise it
     * captures the current state, persists it and saves; if the save fails it removes the compound
     * and returns null.
     */
    private static FrozenState prepareDurableFrozenState(ServerPlayer player) {
        FrozenState existing = readPersistedFrozenState(player);
        if (existing != null) {
            return existing;
        }

        FrozenState captured = captureFrozenState(player);
        persistFrozenState(player, captured);
        if (!savePlayerData(player)) {
            clearPersistedFrozenState(player);
            return null;
        }
        return captured;
    }

    /**
     * Reads the current speeds, flying flag and game mode name; if called while already spectator,
     * it records spectator.
     */
    private static FrozenState captureFrozenState(ServerPlayer player) {
        Abilities abilities = player.getAbilities();
        return new FrozenState(abilities.getWalkingSpeed(), abilities.getFlyingSpeed(),
                abilities.flying, player.gameMode.getGameModeForPlayer().getName());
    }

    /**
     * Replaces any existing compound under the key with this snapshot, tagged with the format and
     * the owner's UUID.
     */
    private static void persistFrozenState(ServerPlayer player, FrozenState state) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("format", RESTRICTION_STATE_FORMAT);
        tag.putUUID("player", player.getUUID());
        tag.putFloat("walk_speed", state.walkSpeed);
        tag.putFloat("fly_speed", state.flySpeed);
        tag.putBoolean("was_flying", state.wasFlying);
        tag.putString("game_mode", state.gameModeName);
        player.getPersistentData().put(PERSISTED_RESTRICTION_STATE, tag);
    }

    /**
     * Returns null when the compound is missing or fails validation: wrong format, missing or
     * different UUID, or an empty game mode. An invalid compound is logged but left in place.
     */
    private static FrozenState readPersistedFrozenState(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.contains(PERSISTED_RESTRICTION_STATE, Tag.TAG_COMPOUND)) {
            return null;
        }
        CompoundTag tag = persistent.getCompound(PERSISTED_RESTRICTION_STATE);
        if (tag.getInt("format") != RESTRICTION_STATE_FORMAT
                || !tag.hasUUID("player")
                || !player.getUUID().equals(tag.getUUID("player"))
                || tag.getString("game_mode").isEmpty()) {
            CysaVexMod.LOGGER.warn("Ignored invalid persisted auth restriction state for {}.", player.getUUID());
            return null;
        }
        return new FrozenState(
                tag.getFloat("walk_speed"),
                tag.getFloat("fly_speed"),
                tag.getBoolean("was_flying"),
                tag.getString("game_mode"));
    }

    private static void clearPersistedFrozenState(ServerPlayer player) {
        player.getPersistentData().remove(PERSISTED_RESTRICTION_STATE);
    }

    /**
     * Saves every online player through the player list, not just this one. A missing server or a
     * RuntimeException during the save returns false, and the exception is logged.
     */
    private static boolean savePlayerData(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) {
            return false;
        }
        try {
            server.getPlayerList().saveAll();
            return true;
        } catch (RuntimeException exception) {
            CysaVexMod.LOGGER.error("Failed to save player {} during authentication recovery.",
                    player.getName().getString(), exception);
            return false;
        }
    }

    /**
     * Before shutdown, every restricted player gets their saved mode and abilities back. The
     * persisted compound is left in place, so the next join reads it again.
     */
    public static void prepareForServerStop(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (isRestricted(player.getUUID())) {
                releaseRestrictionState(player);
            }
        }
    }
}
