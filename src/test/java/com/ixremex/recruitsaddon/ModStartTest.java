/*
 * Boots a server through Example and checks that the loaded mod registered its alert config,
 * exactly one siege command category and a working debug command, then runs /siege status first
 * with no leader around and then in the Example scene.
 */
package com.ixremex.recruitsaddon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixremex.recruitsaddon.client.gui.SiegeCommandCategory;
import com.talhanation.recruits.client.events.CommandCategoryManager;

import example.Example;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModLoadingContext;
import org.junit.jupiter.api.Test;

class ModStartTest {

    @Test
    void loadedModRegistersItsConfigCategoryAndCommands() {
        ServerPlayer player = Example.startServer();

        // Only the first registered config is read here, so another config registered ahead of the
        // alert file would fail this check.
        assertEquals("recruitsaddon-recruit-alerts.toml", ModLoadingContext.get().getConfigs().get(0).fileName());
        assertEquals(1, CommandCategoryManager.getCategories().stream().filter(c -> c instanceof SiegeCommandCategory).count());
        // runCommand answers 1 when a command succeeds and 0 when it is refused, as the status
        // test below shows.
        assertEquals(1, player.f_8924_.runCommand(player, "/siegedebug army"));
    }

    @Test
    void siegeStatusWithoutLeaderNearbyFails() {
        ServerPlayer player = Example.startServer();

        assertEquals(0, player.f_8924_.runCommand(player, "/siege status"));
        assertEquals(List.of("No commander found nearby!"), player.getMessages());
    }

    @Test
    void siegeStatusReportsTheNearestOwnedLeader() {
        Example example = new Example();

        List<String> lines = example.type("/siege status");

        assertEquals(List.of("Commander: Commander Aldric", "Status: Formation: MARCH", "Army size: 8", "Formation: MARCH"),
                lines.subList(0, 4));
        assertTrue(lines.get(4).contains("Enemy commander detected"));
    }
}
