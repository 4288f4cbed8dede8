/*
 * Creates the addon's SimpleChannel and registers its five message types. Ids come from a counter
 * that is incremented after each registration, so they run from 0 to 4 in the order listed.
 * Inserting or reordering a line shifts every id after it, and both sides must register the same
 * list. A peer is accepted only when it reports protocol version "1".
 */
package com.ixremex.recruitsaddon.network;

import com.ixremex.recruitsaddon.ModMain;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The addon's network channel and its client-to-server messages.
 */
public class NetworkHandler {
    private static final String PROTOCOL_VERSION = "1";

    /**
     * The three lambdas supply this side's version and accept the other side only on an exact
     * string match with it.
     */
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(ModMain.MOD_ID, "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    public static void register() {
        int id = 0;
        INSTANCE.registerMessage(id++, MessageAssignGroupToCommander.class,
                MessageAssignGroupToCommander::encode, MessageAssignGroupToCommander::decode, MessageAssignGroupToCommander::handle);
        INSTANCE.registerMessage(id++, MessageAssignMultipleGroupsToCommander.class,
                MessageAssignMultipleGroupsToCommander::encode, MessageAssignMultipleGroupsToCommander::decode, MessageAssignMultipleGroupsToCommander::handle);
        INSTANCE.registerMessage(id++, MessageAssignAllToCommander.class,
                MessageAssignAllToCommander::encode, MessageAssignAllToCommander::decode, MessageAssignAllToCommander::handle);
        INSTANCE.registerMessage(id++, MessageUnassignFromCommander.class,
                MessageUnassignFromCommander::encode, MessageUnassignFromCommander::decode, MessageUnassignFromCommander::handle);
        INSTANCE.registerMessage(id++, MessageRecruitAlert.class,
                MessageRecruitAlert::encode, MessageRecruitAlert::decode, MessageRecruitAlert::handle);
    }

    /**
     * This wrapper lets callers send client-to-server messages without touching INSTANCE.
     */
    public static void sendToServer(Object message) {
        INSTANCE.sendToServer(message);
    }
}
