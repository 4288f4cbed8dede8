/*
 * Sets up the addon when the loader constructs it. It registers the alert config and the network
 * messages, subscribes this instance to the Forge event bus, and adds the siege command category
 * only on the client. Commands are added later, each time RegisterCommandsEvent fires, and both
 * the siege and debug trees go into that event's dispatcher.
 */
package com.ixremex.recruitsaddon;

import com.ixremex.recruitsaddon.client.gui.SiegeCommandCategory;
import com.ixremex.recruitsaddon.commands.SiegeDebugCommands;
import com.ixremex.recruitsaddon.config.RecruitAlertConfig;
import com.ixremex.recruitsaddon.network.NetworkHandler;
import com.ixremex.recruitsaddon.siege.SiegeCommands;
import com.talhanation.recruits.client.events.CommandCategoryManager;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point of the addon. The @Mod.EventBusSubscriber classes are registered by the loader.
 */
@Mod("recruitsaddon")
public class ModMain {
    public static final String MOD_ID = "recruitsaddon";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public ModMain() {
        RecruitAlertConfig.register();
        NetworkHandler.register();
        // Without this registration the @SubscribeEvent method below would never receive
        // RegisterCommandsEvent.
        MinecraftForge.EVENT_BUS.register(this);

        // The category belongs to the client command screen, so a dedicated server skips it.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            CommandCategoryManager.register(new SiegeCommandCategory());
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        SiegeCommands.register(event.getDispatcher());
        SiegeDebugCommands.register(event.getDispatcher());
    }
}
