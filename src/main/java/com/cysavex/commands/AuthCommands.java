/*
 * Registers the player and operator chat commands of the authentication system with Brigadier and
 * carries each one out. The register, login and change-password commands check their arguments on
 * the server thread. They then run the credential work on the mod's scheduler and return to the
 * server thread through server.execute before touching player or session state. A successful
 * register, login or admin force login promotes the pending session to an authenticated one. It
 * then either finishes authentication at once or runs a once-per-second countdown that teleports
 * the player back to the position saved in the session manager. The operator subcommands act
 * directly on the credential and session managers by player name and report back through the
 * command source.
 */
package com.cysavex.commands;

import com.cysavex.CysaVexMod;
import com.cysavex.config.AuthConfig;
import com.cysavex.data.CredentialManager;
import com.cysavex.data.SessionManager;
import com.cysavex.events.AuthEventHandler;
import com.cysavex.network.AuthNetworkHandler;
import com.cysavex.util.AuthUtils;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers authentication commands
 */
public class AuthCommands {
    
    /**
     * Registers all authentication commands
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // /register <password> <confirmPassword>
        dispatcher.register(Commands.literal("register")
            .then(Commands.argument("password", StringArgumentType.string())
                .then(Commands.argument("confirmPassword", StringArgumentType.string())
                    .executes(AuthCommands::handleRegister))));
        
        // /login <password>
        dispatcher.register(Commands.literal("login")
            .then(Commands.argument("password", StringArgumentType.string())
                .executes(AuthCommands::handleLogin)));
        
        // /change_password <oldPassword> <newPassword> <confirmPassword>
        dispatcher.register(Commands.literal("change_password")
            .then(Commands.argument("oldPassword", StringArgumentType.string())
                .then(Commands.argument("newPassword", StringArgumentType.string())
                    .then(Commands.argument("confirmPassword", StringArgumentType.string())
                        .executes(AuthCommands::handleChangePassword)))));
        
        // /auth_admin commands (OP level 4)
        dispatcher.register(Commands.literal("auth_admin")
            .requires(source -> source.hasPermission(4))
            .then(Commands.literal("reload")
                .executes(AuthCommands::handleReload))
            .then(Commands.literal("resetpassword")
                .then(Commands.argument("player", StringArgumentType.word())
                    .then(Commands.argument("newPassword", StringArgumentType.string())
                        .executes(AuthCommands::handleAdminResetPassword))))
            .then(Commands.literal("unregister")
                .then(Commands.argument("player", StringArgumentType.word())
                    .executes(AuthCommands::handleAdminUnregister)))
            .then(Commands.literal("forcelogin")
                .then(Commands.argument("player", StringArgumentType.word())
                    .executes(AuthCommands::handleAdminForceLogin)))
            .then(Commands.literal("forcelogout")
                .then(Commands.argument("player", StringArgumentType.word())
                    .executes(AuthCommands::handleAdminForceLogout)))
            .then(Commands.literal("info")
                .then(Commands.argument("player", StringArgumentType.word())
                    .executes(AuthCommands::handleAdminInfo)))
            .then(Commands.literal("list")
                .executes(AuthCommands::handleAdminList)));
        
        // Each root literal is registered on its own. The string() arguments accept one word or a
        // quoted phrase, so a password with spaces must be quoted, while player arguments use
        // word() and must be a single unquoted token. The whole auth_admin tree is hidden and
        // rejected unless the source has permission level 4. Handlers return 1 for success and 0
        // for failure as the Brigadier result.
        CysaVexMod.LOGGER.info("Authentication commands registered.");
    }
    
    /**
     * Handles /register command.
     */
    private static int handleRegister(CommandContext<CommandSourceStack> context) {
        // Returns 1 as soon as the background job is queued, not when registration succeeds; the
        // outcome reaches the player later as a chat message.
        CommandSourceStack source = context.getSource();
        
        // Only a player can run this; console or command-block sources get the not-a-player
        // failure, since the flow needs the player's UUID, name and connection.
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal(AuthConfig.SERVER.notPlayerCommandMessage.get()));
            return 0;
        }
        
        String password = StringArgumentType.getString(context, "password");
        String confirmPassword = StringArgumentType.getString(context, "confirmPassword");
        
        // Check if already authenticated
        if (CysaVexMod.getSessionManager().isAuthenticated(player.getUUID())) {
            player.sendSystemMessage(Component.literal(AuthConfig.SERVER.alreadyLoggedInMessage.get()));
            return 0;
        }
        
        // Check password match
        if (!password.equals(confirmPassword)) {
            // The confirmation is compared here, before any credential work, so a mismatch never
            // reaches the credential manager; the player gets both a chat message and a failure
            // title.
            player.sendSystemMessage(Component.literal(AuthConfig.SERVER.passwordMismatchMessage.get()));
            AuthUtils.sendTitle(player, AuthConfig.SERVER.registrationFailedTitle.get(),
                AuthConfig.SERVER.registrationFailedSubtitle.get());
            return 0;
        }
        
        // Register in Async Thread
        String playerName = player.getName().getString();
        // Name, UUID and server are copied into locals so the background task does not depend on
        // this ServerPlayer object.
        UUID playerId = player.getUUID();
        MinecraftServer server = player.getServer();
        
        // The pending session's id is captured now and compared again when the result comes back;
        // a player with no pending session gets 0 and no message.
        SessionManager.PendingSession pendingSession = CysaVexMod.getSessionManager().getPendingSession(playerId);
        if (pendingSession == null) {
            return 0;
        }
        long pendingSessionId = pendingSession.sessionId;
        
        // Registration runs on the mod's scheduler, off the server thread; only the result object
        // and the captured locals cross back.
        CysaVexMod.getScheduler().execute(() -> {
            CredentialManager.RegistrationResult result = CysaVexMod.getCredentialManager()
                .register(playerName, password, playerId);
            
            // Sync back to main thread for player state updates
            if (server != null) {
                // Player and session changes are posted to the server thread with server.execute,
                // because they touch game state.
                server.execute(() -> {
                    // The player is looked up again by UUID; if they left while the job ran, the
                    // result is dropped without any message.
                    ServerPlayer onlinePlayer = server.getPlayerList().getPlayer(playerId);
                    if (onlinePlayer == null) {
                        return;
                    }

                    SessionManager.PendingSession currentPending = CysaVexMod.getSessionManager().getPendingSession(playerId);
                    // If the pending session was removed or replaced while the job ran, the ids
                    // differ and the stale result is ignored instead of authenticating the newer
                    // session.
                    if (currentPending == null || currentPending.sessionId != pendingSessionId) {
                        return;
                    }

                    if (result.success) {
                        String ipAddress = CysaVexMod.getSessionManager().getPlayerIP(onlinePlayer);
                        // authenticate receives the pending id and returns the new authenticated
                        // session id; a result of -1 stops the flow here, so no token, message or
                        // teleport follows.
                        long authSessionId = CysaVexMod.getSessionManager().authenticate(playerId, ipAddress, pendingSessionId);
                        if (authSessionId == -1L) {
                            return;
                        }
                        
                        // Generate and send auth token
                        String token = CysaVexMod.getCredentialManager().generateAndStoreToken(playerName);
                        // The token is generated only after authentication succeeded; a null token
                        // is simply not sent, and the rest of the success path still runs.
                        if (token != null) {
                            AuthNetworkHandler.sendTokenAssign(onlinePlayer, token);
                        }
                        
                        // Messages go out before the teleport handling, which may start a
                        // countdown or finish authentication right away.
                        sendPostAuthSuccessMessages(onlinePlayer, true);
                        handlePostAuthTeleport(onlinePlayer, authSessionId);
                    } else {
                        // On failure the credential manager's own message is shown unchanged and
                        // the player stays pending.
                        onlinePlayer.sendSystemMessage(Component.literal(result.message));
                    }
                });
            }
        });
            
        return 1;
    }

    /**
     * Handles /login command
     */
    private static int handleLogin(CommandContext<CommandSourceStack> context) {
        // Follows the same shape as handleRegister: checks on the server thread, then the password
        // check on the scheduler, then a guarded apply back on the server thread.
        CommandSourceStack source = context.getSource();

        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal(AuthConfig.SERVER.notPlayerCommandMessage.get()));
            return 0;
        }

        String password = StringArgumentType.getString(context, "password");

        // Check if already authenticated
        if (CysaVexMod.getSessionManager().isAuthenticated(player.getUUID())) {
            player.sendSystemMessage(Component.literal(AuthConfig.SERVER.alreadyLoggedInMessage.get()));
            return 0;
        }

        // The IP is read here, on the server thread, and the same value is passed to both the
        // credential check and authenticate.
        String ipAddress = CysaVexMod.getSessionManager().getPlayerIP(player);
        String playerName = player.getName().getString();
        UUID playerId = player.getUUID();
        MinecraftServer server = player.getServer();
        
        SessionManager.PendingSession pendingSession = CysaVexMod.getSessionManager().getPendingSession(playerId);
        if (pendingSession == null) {
            return 0;
        }
        long pendingSessionId = pendingSession.sessionId;
        
        // The result is checked against the pending session id captured above, so a login answer
        // that arrives after the session changed is discarded.
        CysaVexMod.getScheduler().execute(() -> {
            CredentialManager.LoginResult result = CysaVexMod.getCredentialManager()
                .login(playerName, password, ipAddress, playerId);
            
            // Sync back to main thread
            if (server != null) {
                server.execute(() -> {
                    ServerPlayer onlinePlayer = server.getPlayerList().getPlayer(playerId);
                    if (onlinePlayer == null) {
                        return;
                    }

                    SessionManager.PendingSession currentPending = CysaVexMod.getSessionManager().getPendingSession(playerId);
                    if (currentPending == null || currentPending.sessionId != pendingSessionId) {
                        return;
                    }

                    if (result.success) {
                        // With preventMultipleLogins on, a correct password is still refused when
                        // the session manager reports this name as already authenticated; the UUID
                        // is passed along with the name. In that case no token is issued and the
                        // player stays pending.
                        if (AuthConfig.SERVER.preventMultipleLogins.get() &&
                            CysaVexMod.getSessionManager().isUsernameAuthenticated(playerName, playerId)) {
                            onlinePlayer.sendSystemMessage(Component.literal(AuthConfig.SERVER.duplicateLoginMessage.get()));
                            return;
                        }

                        // Authenticate the session
                        long authSessionId = CysaVexMod.getSessionManager().authenticate(playerId, ipAddress, pendingSessionId);
                        // -1 means the pending session could not be promoted, so nothing further
                        // is sent.
                        if (authSessionId == -1L) {
                            return;
                        }
                        
                        // Generate and send auth token
                        String token = CysaVexMod.getCredentialManager().generateAndStoreToken(playerName);
                        if (token != null) {
                            AuthNetworkHandler.sendTokenAssign(onlinePlayer, token);
                        }

                        // false selects the login wording rather than the registration wording.
                        sendPostAuthSuccessMessages(onlinePlayer, false);
                        handlePostAuthTeleport(onlinePlayer, authSessionId);
                    } else {
                        // The failure message is always shown first. The connection is closed only
                        // when the credential manager flagged a kick and kickOnLockout is enabled;
                        // with kickOnLockout off, the player stays connected and pending.
                        onlinePlayer.sendSystemMessage(Component.literal(result.message));
                        
                        if (result.shouldKick && AuthConfig.SERVER.kickOnLockout.get()) {
                            onlinePlayer.connection.disconnect(Component.literal(AuthConfig.SERVER.loginKickTooManyAttemptsMessage.get()));
                        }
                    }
                });
            }
        });

        return 1;
    }

    /**
     * Handles /change_password command
     */
    private static int handleChangePassword(CommandContext<CommandSourceStack> context) {
        // Unlike register and login, this needs an already authenticated session rather than a
        // pending one, and it applies no session-id check when the result returns.
        CommandSourceStack source = context.getSource();

        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal(AuthConfig.SERVER.notPlayerCommandMessage.get()));
            return 0;
        }

        // Must be authenticated
        if (!CysaVexMod.getSessionManager().isAuthenticated(player.getUUID())) {
            player.sendSystemMessage(Component.literal(AuthConfig.SERVER.changePasswordRequireLoginMessage.get()));
            return 0;
        }

        String oldPassword = StringArgumentType.getString(context, "oldPassword");
        String newPassword = StringArgumentType.getString(context, "newPassword");
        String confirmPassword = StringArgumentType.getString(context, "confirmPassword");

        // Check new password match
        if (!newPassword.equals(confirmPassword)) {
            // Only the new password and its confirmation are compared here; the old password is
            // checked by the credential manager on the scheduler thread.
            player.sendSystemMessage(Component.literal(AuthConfig.SERVER.newPasswordMismatchMessage.get()));
            return 0;
        }

        String playerName = player.getName().getString();
        UUID playerId = player.getUUID();
        MinecraftServer server = player.getServer();
        
        // Returns 1 once queued; the credential manager's message is sent to the player whether
        // the change succeeded or failed.
        CysaVexMod.getScheduler().execute(() -> {
            CredentialManager.ChangePasswordResult result = CysaVexMod.getCredentialManager()
                .changePassword(playerName, oldPassword, newPassword);
            
            if (server != null) {
                server.execute(() -> {
                    ServerPlayer onlinePlayer = server.getPlayerList().getPlayer(playerId);
                    if (onlinePlayer != null) {
                        onlinePlayer.sendSystemMessage(Component.literal(result.message));
                        
                        // Generate and send new auth token after successful password change
                        if (result.success) {
                            // A fresh token is generated and pushed to the client only after a
                            // successful change, so the client receives a token created after the
                            // new password took effect.
                            String token = CysaVexMod.getCredentialManager().generateAndStoreToken(playerName);
                            if (token != null) {
                                AuthNetworkHandler.sendTokenAssign(onlinePlayer, token);
                            }
                        }
                    }
                });
            }
        });

        return 1;
    }

    /**
     * Chooses between two message sets. When a teleport back will follow, the success text and
     * subtitle are filled with the grace period in seconds; otherwise a no-teleport message and
     * the ready subtitle are used. registrationFlow picks register or login wording in both cases.
     */
    private static void sendPostAuthSuccessMessages(ServerPlayer player, boolean registrationFlow) {
        if (canTeleportBackToOriginalPosition(player)) {
            int gracePeriod = AuthConfig.SERVER.gracePeriodSeconds.get();
            String template = registrationFlow
                ? AuthConfig.SERVER.registerSuccessMessage.get()
                : AuthConfig.SERVER.loginSuccessMessage.get();
            // The same grace period fills both templates; with gracePeriodSeconds 5, both are
            // formatted with 5, which matches the five countdown steps before the teleport.
            String successMsg = AuthUtils.formatTemplate(template, gracePeriod);
            player.sendSystemMessage(Component.literal(successMsg));

            String title = registrationFlow
                ? AuthConfig.SERVER.postAuthRegisterTitleMessage.get()
                : AuthConfig.SERVER.postAuthLoginTitleMessage.get();
            String subtitle = AuthUtils.formatTemplate(
                AuthConfig.SERVER.postAuthTeleportSubtitleMessage.get(),
                gracePeriod
            );
            AuthUtils.sendTitle(player, title, subtitle);
            return;
        }

        if (registrationFlow) {
            player.sendSystemMessage(Component.literal(AuthConfig.SERVER.registerSuccessNoTeleportMessage.get()));
            AuthUtils.sendTitle(player, AuthConfig.SERVER.postAuthRegisterTitleMessage.get(),
                AuthConfig.SERVER.postAuthReadySubtitleMessage.get());
        } else {
            player.sendSystemMessage(Component.literal(AuthConfig.SERVER.loginSuccessNoTeleportMessage.get()));
            AuthUtils.sendTitle(player, AuthConfig.SERVER.postAuthLoginTitleMessage.get(),
                AuthConfig.SERVER.postAuthReadySubtitleMessage.get());
        }
    }

    /**
     * Uses the same three conditions that handlePostAuthTeleport checks, which the register and
     * login flows call right after on the server thread. The messages therefore promise a teleport
     * exactly when a countdown is started; a null original position means nothing was saved to
     * return to.
     */
    private static boolean canTeleportBackToOriginalPosition(ServerPlayer player) {
        return AuthConfig.SERVER.teleportToSpawn.get()
            && AuthConfig.SERVER.teleportBackAfterLogin.get()
            && CysaVexMod.getSessionManager().getOriginalPosition(player.getUUID()) != null;
    }

    /**
     * Ends in one of two ways: finishAuthentication runs at once when teleport back is off or no
     * position was saved, or a countdown starts whose last step teleports and then finishes.
     * Callers must already have promoted the session and pass its id.
     */
    private static void handlePostAuthTeleport(ServerPlayer player, long authSessionId) {
        if (!AuthConfig.SERVER.teleportToSpawn.get()
            || !AuthConfig.SERVER.teleportBackAfterLogin.get()) {
            AuthEventHandler.finishAuthentication(player, authSessionId);
            return;
        }

        SessionManager.PositionData originalPos =
            CysaVexMod.getSessionManager().getOriginalPosition(player.getUUID());
        if (originalPos == null) {
            AuthEventHandler.finishAuthentication(player, authSessionId);
            return;
        }

        // The position is read once here and carried through every countdown step; later steps
        // only check that one still exists.
        int gracePeriodSeconds = AuthConfig.SERVER.gracePeriodSeconds.get();
        scheduleCountdown(player, originalPos, gracePeriodSeconds, authSessionId);
    }

    /**
     * Resolves the server and UUID from the player; if the player has no server, the countdown
     * never starts and this method does not finish authentication.
     */
    private static void scheduleCountdown(ServerPlayer player, SessionManager.PositionData originalPos,
                                          int remainingSeconds, long authSessionId) {
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        scheduleCountdown(server, player.getUUID(), originalPos, remainingSeconds, authSessionId);
    }

    /**
     * Schedules one step a second later; each step fetches the player again by UUID, so no
     * ServerPlayer is held between steps.
     */
    private static void scheduleCountdown(MinecraftServer server, UUID playerId,
                                          SessionManager.PositionData originalPos, int remainingSeconds,
                                          long authSessionId) {
        scheduleTick(server, () -> {
            ServerPlayer onlinePlayer = server.getPlayerList().getPlayer(playerId);
            if (onlinePlayer == null) {
                return;
            }

            SessionManager sessionManager = CysaVexMod.getSessionManager();
            // The chain stops when the session manager is absent or no longer reports an
            // authentication transition for this player and session id, so a logged-out or
            // re-authenticated player is left alone.
            if (sessionManager == null || !sessionManager.isAuthenticationTransitionActive(playerId, authSessionId))
                return;

            // If the saved position was cleared in the meantime, the countdown is cut short and
            // authentication finishes without a teleport.
            if (sessionManager.getOriginalPosition(playerId) == null) {
                AuthEventHandler.finishAuthentication(onlinePlayer, authSessionId);
                return;
            }
            // A dead player does not use up time: the same remaining count is rescheduled, so the
            // countdown pauses until the player is alive again.
            if (!onlinePlayer.isAlive()) {
                scheduleCountdown(server, playerId, originalPos, remainingSeconds, authSessionId);
                return;
            }

            // With a grace period of 3, the action bar shows 2 after one second and 1 after two
            // seconds. After three seconds the count reaches 0 and the teleport runs. A grace
            // period of 1, 0 or less teleports on the first step without any action bar.
            int newRemaining = remainingSeconds - 1;
            if (newRemaining > 0) {
                AuthUtils.sendActionBar(onlinePlayer, AuthUtils.formatTemplate(
                    AuthConfig.SERVER.teleportBackCountdownActionBarMessage.get(),
                    newRemaining
                ));
                scheduleCountdown(server, playerId, originalPos, newRemaining, authSessionId);
            } else {
                performTeleportBack(onlinePlayer, originalPos, authSessionId);
            }
        }, 20);
    }

    /**
     * Final countdown step; it repeats the session check because it runs from a scheduled task. A
     * dead or disconnected player is finished where they stand without being moved.
     */
    private static void performTeleportBack(ServerPlayer player, SessionManager.PositionData originalPos,
                                            long authSessionId) {
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }

        SessionManager sessionManager = CysaVexMod.getSessionManager();
        if (sessionManager == null || !sessionManager.isAuthenticationTransitionActive(player.getUUID(), authSessionId))
            return;
        if (!player.isAlive() || player.hasDisconnected()) {
            AuthEventHandler.finishAuthentication(player, authSessionId);
            return;
        }

        ServerLevel targetWorld = null;
        // The saved dimension is a resource location string compared with each loaded level's id;
        // if none matches, the overworld is used with the same coordinates and rotation.
        for (ServerLevel world : server.getAllLevels()) {
            if (world.dimension().location().toString().equals(originalPos.dimension)) {
                targetWorld = world;
                break;
            }
        }

        if (targetWorld == null) {
            targetWorld = server.overworld();
        }

        // finishAuthentication runs after the teleport, so the player is moved while the
        // transition is still active.
        player.teleportTo(targetWorld, originalPos.x, originalPos.y, originalPos.z,
            originalPos.yaw, originalPos.pitch);
        AuthEventHandler.finishAuthentication(player, authSessionId);
        player.sendSystemMessage(Component.literal(AuthConfig.SERVER.teleportBackSuccessMessage.get()));
        AuthUtils.sendTitle(player, AuthConfig.SERVER.teleportBackTitleMessage.get(),
            AuthConfig.SERVER.teleportBackSubtitleMessage.get());
        CysaVexMod.LOGGER.debug("Teleported {} back to original position.", player.getName().getString());
    }

    /**
     * Converts ticks to wall time at 50 ms per tick, so the countdown's 20 ticks become a 1000 ms
     * scheduler delay, after which the task is posted to the server thread. A delay of zero or
     * less skips the scheduler and queues the task on the server thread directly.
     */
    private static void scheduleTick(MinecraftServer server, Runnable task, int delayTicks) {
        if (delayTicks <= 0) {
            server.execute(task);
            return;
        }

        CysaVexMod.getScheduler().schedule(
            () -> server.execute(task),
            delayTicks * 50L,
            TimeUnit.MILLISECONDS
        );
    }

    // ==================== ADMIN COMMANDS ====================

    /**
     * Handles /auth_admin reload
     */
    private static int handleReload(CommandContext<CommandSourceStack> context) {
        // Only the credential store is reloaded by this handler; true marks the success feedback
        // for broadcast to other operators.
        CysaVexMod.getCredentialManager().loadCredentials();
        context.getSource().sendSuccess(
            () -> Component.literal(AuthConfig.SERVER.adminReloadSuccessMessage.get()),
            true
        );
        return 1;
    }

    /**
     * Handles /auth_admin resetpassword <player> <newPassword>
     */
    private static int handleAdminResetPassword(CommandContext<CommandSourceStack> context) {
        // The target is chosen by name, so this works for offline players as long as the
        // credential manager knows the name.
        String playerName = StringArgumentType.getString(context, "player");
        String newPassword = StringArgumentType.getString(context, "newPassword");

        boolean success = CysaVexMod.getCredentialManager().adminResetPassword(playerName, newPassword);

        // On success the name's token is invalidated and then an online holder of that name is
        // told; their current session is not ended here.
        if (success) {
            // Invalidate the player's old token
            CysaVexMod.getCredentialManager().invalidateToken(playerName);
            
            context.getSource().sendSuccess(
                () -> Component.literal(AuthUtils.formatTemplate(
                    AuthConfig.SERVER.adminResetPasswordSuccessMessage.get(),
                    playerName
                )),
                true
            );
            
            // Notify the player if online
            ServerPlayer target = context.getSource().getServer().getPlayerList().getPlayerByName(playerName);
            if (target != null) {
                target.sendSystemMessage(Component.literal(AuthConfig.SERVER.adminResetPasswordNotifyMessage.get()));
            }
            
            return 1;
        } else {
            context.getSource().sendFailure(
                Component.literal(AuthUtils.formatTemplate(
                    AuthConfig.SERVER.adminPlayerNotRegisteredMessage.get(),
                    playerName
                ))
            );
            return 0;
        }
    }

    /**
     * Handles /auth_admin unregister <player>
     */
    private static int handleAdminUnregister(CommandContext<CommandSourceStack> context) {
        String playerName = StringArgumentType.getString(context, "player");

        boolean success = CysaVexMod.getCredentialManager().adminUnregister(playerName);

        // Credentials are removed first; an online player with that name then has the session
        // removed and is disconnected.
        if (success) {
            context.getSource().sendSuccess(
                () -> Component.literal(AuthUtils.formatTemplate(
                    AuthConfig.SERVER.adminUnregisterSuccessMessage.get(),
                    playerName
                )),
                true
            );
            
            // Kick the player if online
            ServerPlayer target = context.getSource().getServer().getPlayerList().getPlayerByName(playerName);
            if (target != null) {
                // The session is dropped before the disconnect runs.
                CysaVexMod.getSessionManager().removeSession(target.getUUID());
                target.connection.disconnect(Component.literal(AuthConfig.SERVER.adminUnregisterKickMessage.get()));
            }
            
            return 1;
        } else {
            context.getSource().sendFailure(
                Component.literal(AuthUtils.formatTemplate(
                    AuthConfig.SERVER.adminPlayerNotRegisteredMessage.get(),
                    playerName
                ))
            );
            return 0;
        }
    }

    /**
     * Handles /auth_admin forcelogin <player>
     */
    private static int handleAdminForceLogin(CommandContext<CommandSourceStack> context) {
        // Works only on an online player who is not yet authenticated and has a pending session;
        // it skips the password check but reuses the same authenticate and teleport-back path as
        // login.
        String playerName = StringArgumentType.getString(context, "player");

        ServerPlayer target = context.getSource().getServer().getPlayerList().getPlayerByName(playerName);
        if (target == null) {
            context.getSource().sendFailure(
                Component.literal(AuthUtils.formatTemplate(
                    AuthConfig.SERVER.adminPlayerNotOnlineMessage.get(),
                    playerName
                ))
            );
            return 0;
        }

        if (CysaVexMod.getSessionManager().isAuthenticated(target.getUUID())) {
            context.getSource().sendFailure(
                Component.literal(AuthUtils.formatTemplate(
                    AuthConfig.SERVER.adminPlayerAlreadyLoggedInMessage.get(),
                    playerName
                ))
            );
            return 0;
        }

        String ipAddress = CysaVexMod.getSessionManager().getPlayerIP(target);
        SessionManager.PendingSession pendingSession =
            CysaVexMod.getSessionManager().getPendingSession(target.getUUID());
        // Without a pending session there is nothing to promote, and the command returns 0 with no
        // message to the operator.
        if (pendingSession == null) {
            return 0;
        }
        long authSessionId = CysaVexMod.getSessionManager().authenticate(
            target.getUUID(),
            ipAddress,
            pendingSession.sessionId
        );
        if (authSessionId == -1L) {
            return 0;
        }
        // Unlike /login, no token is generated or sent to the client here.
        target.sendSystemMessage(Component.literal(AuthConfig.SERVER.adminForceLoginNotifyMessage.get()));
        AuthUtils.sendTitle(target, AuthConfig.SERVER.adminForceLoginTitle.get(),
            AuthConfig.SERVER.adminForceLoginSubtitle.get());
        // The player is notified before any countdown starts; the operator's success reply follows
        // whether or not a teleport back will happen.
        handlePostAuthTeleport(target, authSessionId);

        context.getSource().sendSuccess(
            () -> Component.literal(AuthUtils.formatTemplate(
                AuthConfig.SERVER.adminForceLoginSuccessMessage.get(),
                playerName
            )),
            true
        );

        return 1;
    }

    /**
     * Handles /auth_admin forcelogout <player>
     */
    private static int handleAdminForceLogout(CommandContext<CommandSourceStack> context) {
        // Reverses a login: the authenticated session is dropped, and then a new pending session
        // puts the player back at the login or register prompt.
        String playerName = StringArgumentType.getString(context, "player");

        ServerPlayer target = context.getSource().getServer().getPlayerList().getPlayerByName(playerName);
        if (target == null) {
            context.getSource().sendFailure(
                Component.literal(AuthUtils.formatTemplate(
                    AuthConfig.SERVER.adminPlayerNotOnlineMessage.get(),
                    playerName
                ))
            );
            return 0;
        }

        if (!CysaVexMod.getSessionManager().isAuthenticated(target.getUUID())) {
            context.getSource().sendFailure(
                Component.literal(AuthUtils.formatTemplate(
                    AuthConfig.SERVER.adminPlayerNotLoggedInMessage.get(),
                    playerName
                ))
            );
            return 0;
        }

        CysaVexMod.getSessionManager().forceLogout(target.getUUID());

        boolean isRegistered = CysaVexMod.getCredentialManager().isRegistered(playerName);

        // When createPendingSession returns false, the player is disconnected with a fixed text
        // rather than a config message, and the operator receives no feedback.
        if (!CysaVexMod.getSessionManager().createPendingSession(target, isRegistered)) {
            target.connection.disconnect(Component.literal(
                "Authentication could not safely save your return location. Please contact an administrator."
            ));
            return 0;
        }

        target.sendSystemMessage(Component.literal(AuthConfig.SERVER.adminForceLogoutNotifyMessage.get()));

        // The subtitle tells the player which command they now need, based on whether the name has
        // stored credentials.
        if (isRegistered) {
            AuthUtils.sendTitle(target, AuthConfig.SERVER.adminForceLogoutTitle.get(),
                AuthConfig.SERVER.adminForceLogoutSubtitleLogin.get());
        } else {
            AuthUtils.sendTitle(target, AuthConfig.SERVER.adminForceLogoutTitle.get(),
                AuthConfig.SERVER.adminForceLogoutSubtitleRegister.get());
        }

        context.getSource().sendSuccess(
            () -> Component.literal(AuthUtils.formatTemplate(
                AuthConfig.SERVER.adminForceLogoutSuccessMessage.get(),
                playerName
            )),
            true
        );

        return 1;
    }

    /**
     * Handles /auth_admin info <player>
     */
    private static int handleAdminInfo(CommandContext<CommandSourceStack> context) {
        // Reports stored and live state for one name; unregistered names fail before anything else
        // is looked up.
        String playerName = StringArgumentType.getString(context, "player");

        boolean isRegistered = CysaVexMod.getCredentialManager().isRegistered(playerName);

        if (!isRegistered) {
            context.getSource().sendFailure(
                Component.literal(AuthUtils.formatTemplate(
                    AuthConfig.SERVER.adminPlayerNotRegisteredMessage.get(),
                    playerName
                ))
            );
            return 0;
        }

        String lastIP = CysaVexMod.getCredentialManager().getLastIP(playerName);
        long lastLogin = CysaVexMod.getCredentialManager().getLastLogin(playerName);

        ServerPlayer target = context.getSource().getServer().getPlayerList().getPlayerByName(playerName);
        boolean isOnline = target != null;
        boolean isAuthenticated = isOnline && CysaVexMod.getSessionManager().isAuthenticated(target.getUUID());

        String yesText = AuthConfig.SERVER.adminInfoYesText.get();
        String noText = AuthConfig.SERVER.adminInfoNoText.get();
        String unknownText = AuthConfig.SERVER.adminInfoUnknownText.get();

        // Template arguments in order: the name; registered, always yes here since unregistered
        // names returned above; online; authenticated, only possible when online; the last IP or
        // the unknown text; and the last-login age from formatTime.
        String infoMessage = AuthUtils.formatTemplate(
            AuthConfig.SERVER.adminInfoTemplateMessage.get(),
            playerName,
            yesText,
            isOnline ? yesText : noText,
            isAuthenticated ? yesText : noText,
            lastIP != null ? lastIP : unknownText,
            formatTime(lastLogin)
        );

        // false keeps this report from being broadcast to other operators.
        context.getSource().sendSuccess(
            () -> Component.literal(infoMessage),
            false
        );

        return 1;
    }

    /**
     * Handles /auth_admin list
     */
    private static int handleAdminList(CommandContext<CommandSourceStack> context) {
        // Lists only players currently online, one line each. The status is chosen in priority
        // order: authenticated, then registered but not logged in, then not registered.
        MinecraftServer server = context.getSource().getServer();

        StringBuilder sb = new StringBuilder();
        sb.append(AuthConfig.SERVER.adminListHeaderMessage.get()).append("\n");

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            boolean authenticated = CysaVexMod.getSessionManager().isAuthenticated(player.getUUID());
            boolean registered = CysaVexMod.getCredentialManager().isRegistered(player.getName().getString());

            sb.append("§7- §f").append(player.getName().getString());
            sb.append(": ");

            if (authenticated) {
                sb.append(AuthConfig.SERVER.adminListStatusLoggedIn.get());
            } else if (registered) {
                sb.append(AuthConfig.SERVER.adminListStatusNotLoggedIn.get());
            } else {
                sb.append(AuthConfig.SERVER.adminListStatusNotRegistered.get());
            }

            sb.append("\n");
        }

        // With no players online, the output is just the header line.
        context.getSource().sendSuccess(
            () -> Component.literal(sb.toString()),
            false
        );

        return 1;
    }

    /**
     * Formats a timestamp to a human-readable time ago string
     */
    private static String formatTime(long timestamp) {
        // A stored last login of 0 is shown as never.
        if (timestamp == 0) {
            return AuthConfig.SERVER.timeNeverMessage.get();
        }

        long now = System.currentTimeMillis();
        // The difference is reduced to whole units and the largest non-zero unit wins. For
        // example, 90,000 ms gives 90 seconds and 1 minute, so the minutes template gets 1, and 26
        // hours gives 1 day. Anything under a minute, or a future timestamp with a negative
        // difference, gives the just-now text.
        long diff = now - timestamp;

        long seconds = diff / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        if (days > 0) {
            return AuthUtils.formatTemplate(AuthConfig.SERVER.timeDaysAgoMessage.get(), days);
        } else if (hours > 0) {
            return AuthUtils.formatTemplate(AuthConfig.SERVER.timeHoursAgoMessage.get(), hours);
        } else if (minutes > 0) {
            return AuthUtils.formatTemplate(AuthConfig.SERVER.timeMinutesAgoMessage.get(), minutes);
        } else {
            return AuthConfig.SERVER.timeJustNowMessage.get();
        }
    }
}
