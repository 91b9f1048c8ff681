/*
 * Boots the authentication mod. The constructor registers the common config, network payload
 * registration on the mod bus, and game-event listeners on the NeoForge bus, and adds the client
 * lock listener only on the client distribution. Server lifecycle events then build and tear down
 * state held in static fields. On start it creates a two-thread daemon scheduler, the credential
 * store and the session manager. On stop it prepares auth state, saves credentials synchronously,
 * shuts sessions down and drains the scheduler. Other classes reach this state through the static
 * getters, which hold null until a server has started.
 */
package com.cysavex;

import com.cysavex.client.ClientAuthStateManager;
import com.cysavex.commands.AuthCommands;
import com.cysavex.config.AuthConfig;
import com.cysavex.data.CredentialManager;
import com.cysavex.data.SessionManager;
import com.cysavex.events.AuthEventHandler;
import com.cysavex.network.AuthNetworkHandler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SolsAuthLogin - Main Mod class.
 * Wires up config, networking, events and commands for the authentication system.
 */
@Mod("solsauthlogin")
public class CysaVexMod {

    public static final String MOD_ID = "solsauthlogin";
    public static final Logger LOGGER = LogManager.getLogger();

    /**
     * Set in the constructor and kept static, so the event handlers and the static accessors share
     * one copy.
     */
    private static CysaVexMod instance;
    /**
     * Replaced with a fresh instance on each server start, so holders of an older reference keep a
     * stale manager.
     */
    private static CredentialManager credentialManager;
    private static SessionManager sessionManager;
    private static ScheduledExecutorService scheduler;

    public CysaVexMod(IEventBus modEventBus, ModContainer modContainer) {
        instance = this;

        // Register config
        modContainer.registerConfig(ModConfig.Type.COMMON, AuthConfig.SERVER_SPEC);
        AuthConfig.syncCommonConfigFile();

        // Register network handlers
        modEventBus.addListener(AuthNetworkHandler::register);

        // Register game events
        NeoForge.EVENT_BUS.register(this);
        // Registering the class object rather than an instance subscribes only its static
        // @SubscribeEvent methods.
        NeoForge.EVENT_BUS.register(AuthEventHandler.class);

        // Client-side event registration
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Guarded because ClientAuthStateManager is @OnlyIn(CLIENT) and uses client-only
            // classes, which must not load on a dedicated server.
            NeoForge.EVENT_BUS.register(ClientAuthStateManager.class);
        }

        LOGGER.info("Sol's AuthLogin System initialized!");
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        LOGGER.info("SolsAuthLogin: Server starting, initializing systems...");

        // Daemon threads so a leftover task cannot keep the JVM alive after shutdown; both pool
        // threads get the same name.
        scheduler = Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, "SolsAuthLogin-Scheduler");
            t.setDaemon(true);
            return t;
        });

        credentialManager = new CredentialManager(event.getServer());
        sessionManager = new SessionManager();
        sessionManager.init(event.getServer());
        credentialManager.loadCredentials();

        LOGGER.info("SolsAuthLogin: Systems initialized successfully!");
    }

    /**
     * Fires after ServerStartingEvent, once the server has fully started and the managers above
     * already exist.
     */
    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Clean up any leftover auth anchors
        AuthEventHandler.cleanupAllAuthAnchors(event.getServer());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        LOGGER.info("SolsAuthLogin: Server stopping, saving data...");

        // Prepare auth state for shutdown before saving credentials
        AuthEventHandler.prepareForServerStop(event.getServer());

        // The managers are only created in onServerStarting, so they are null if that never ran or
        // failed; the checks let stopping proceed anyway.
        if (credentialManager != null) {
            credentialManager.saveCredentialsSync();
        }

        if (sessionManager != null) {
            sessionManager.shutdown();
        }

        // Orderly shutdown first lets queued tasks finish for up to 5 seconds; shutdownNow then
        // interrupts whatever is still running.
        if (scheduler != null) {
            scheduler.shutdown();
            try {
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that awaitTermination cleared before forcing
                // shutdown, so the calling thread still sees the interruption.
                Thread.currentThread().interrupt();
                scheduler.shutdownNow();
            }
        }

        LOGGER.info("SolsAuthLogin: Data saved successfully!");
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        AuthCommands.register(event.getDispatcher());
        LOGGER.info("SolsAuthLogin: Commands registered!");
    }

    // --- Static accessors ---

    public static CysaVexMod getInstance() {
        return instance;
    }

    public static CredentialManager getCredentialManager() {
        return credentialManager;
    }

    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    public static ScheduledExecutorService getScheduler() {
        return scheduler;
    }
}
