/*
 * Registers the siegedebug command tree, whose four literal branches report on leader entities
 * near the calling player, their armies and their formation managers, through chat messages to
 * that player and log lines. Each handler gets the player from the command source, gathers
 * AbstractLeaderEntity instances from the player's level in a box built around the player's
 * position, and reports on each one. debugAll chains the other three handlers on the same context.
 * Every handler catches any exception, logs it, reports the failure through the command source and
 * returns 0 instead of 1. The formations branch changes live state: it sets each owned commander's
 * formation manager to every FormationState in turn and ticks it, then sets back the state it read
 * first.
 */
package com.ixremex.recruitsaddon.commands;

import com.ixremex.recruitsaddon.ModMain;
import com.ixremex.recruitsaddon.siege.SiegeCommandProcessor;
import com.ixremex.recruitsaddon.siege.SiegeFormationManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.talhanation.recruits.entities.AbstractLeaderEntity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/**
 * Debug commands for siege troubleshooting - helps identify what's broken
 */
public class SiegeDebugCommands {

    /**
     * Builds one literal root with four literal children, each with its own executes handler; the
     * root has no executes of its own, so a bare siegedebug runs nothing and only the four
     * subcommands do work.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("siegedebug")
                .requires(source -> source.m_6761_(2))

                .then(Commands.m_82127_("army")
                        .executes(SiegeDebugCommands::debugArmy))

                .then(Commands.m_82127_("commanders")
                        .executes(SiegeDebugCommands::debugCommanders))

                .then(Commands.m_82127_("formations")
                        .executes(SiegeDebugCommands::debugFormations))

                .then(Commands.m_82127_("all")
                        .executes(SiegeDebugCommands::debugAll))
        );
    }

    /**
     * Reports every leader found in the box built with 50.0 and hands per-entity detail to
     * debugSingleCommander; leaders are not filtered by owner here, unlike debugFormations.
     * Returns 1 even when none are found.
     */
    private static int debugArmy(CommandContext<CommandSourceStack> context) {
        try {
            // Fetched inside the try, so if getting the player throws, the catch below reports the
            // failure through the command source instead of the player.
            ServerPlayer player = context.getSource().m_81375_();

            ModMain.LOGGER.info("=== SIEGE DEBUG COMMAND: Army Information ===");
            player.m_213846_(Component.m_237113_("§6[SIEGE DEBUG] Analyzing armies..."));

            // Find all commander entities within range
            List<Entity> commanders = player.m_9236_().m_6249_(player,
                    new AABB(player.m_20183_()).m_82400_(50.0),
                    entity -> entity instanceof AbstractLeaderEntity
            );

            player.m_213846_(Component.m_237113_("§a[DEBUG] Found " + commanders.size() + " commanders within 50 blocks"));
            ModMain.LOGGER.info("DEBUG: Found {} commanders", commanders.size());

            for (Entity entity : commanders) {
                // The cast cannot fail, because the search predicate admitted only
                // AbstractLeaderEntity instances.
                AbstractLeaderEntity commander = (AbstractLeaderEntity) entity;
                debugSingleCommander(player, commander);
            }

            // Checked after the loop, so with an empty list the player sees the count line with 0
            // followed by this hint.
            if (commanders.isEmpty()) {
                player.m_213846_(Component.m_237113_("§c[DEBUG] No commanders found! Make sure you have recruited a Commander unit."));
            }

            return 1;

        } catch (Exception e) {
            ModMain.LOGGER.error("Error in debug army command", e);
            context.getSource().m_81352_(Component.m_237113_("Debug command failed: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Wider census than debugArmy: the box is built with 100.0, and every leader, owned or not,
     * gets one summary line with its name, class simple name, distance and owned and alive flags.
     */
    private static int debugCommanders(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().m_81375_();

            ModMain.LOGGER.info("=== SIEGE DEBUG COMMAND: Commander Information ===");
            player.m_213846_(Component.m_237113_("§6[SIEGE DEBUG] Analyzing commanders..."));

            // Find ALL leader entities within range (not just owned)
            List<Entity> allLeaders = player.m_9236_().m_6249_(player,
                    new AABB(player.m_20183_()).m_82400_(100.0),
                    entity -> entity instanceof AbstractLeaderEntity
            );

            player.m_213846_(Component.m_237113_("§a[DEBUG] Found " + allLeaders.size() + " leader entities within 100 blocks"));

            for (Entity entity : allLeaders) {
                AbstractLeaderEntity leader = (AbstractLeaderEntity) entity;
                String name = leader.m_7755_().getString();
                boolean isAlive = leader.m_6084_();
                // A null owner UUID counts as not owned instead of throwing; otherwise the owner
                // must equal the player's UUID.
                boolean owned = leader.getOwnerUUID() != null && leader.getOwnerUUID().equals(player.m_20148_());
                String type = leader.getClass().getSimpleName();
                double distance = player.m_20270_(leader);

                // Distance is formatted with %.1f, so a distance of 12.345 shows as 12.3.
                player.m_213846_(Component.m_237113_(String.format(
                        "§a[DEBUG] %s (%s) - Distance: %.1f - Owned: %s - Alive: %s",
                        name, type, distance, owned ? "§aYES" : "§cNO", isAlive ? "§aYES" : "§cNO"
                )));

                ModMain.LOGGER.info("DEBUG: Leader {} - Type: {} | Distance: {} | Owned: {} | Alive: {}",
                        name, type, distance, owned, isAlive);
            }

            return 1;

        } catch (Exception e) {
            ModMain.LOGGER.error("Error in debug commanders command", e);
            context.getSource().m_81352_(Component.m_237113_("Debug command failed: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Tests each owned commander's formation manager: it reads the current state, sets each
     * FormationState value in declaration order, checks that the value stuck, ticks the manager on
     * success, and finally sets back the saved state. Returns 0 when no owned commander is found.
     */
    private static int debugFormations(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().m_81375_();

            ModMain.LOGGER.info("=== SIEGE DEBUG COMMAND: Formation Information ===");
            player.m_213846_(Component.m_237113_("§6[SIEGE DEBUG] Analyzing formations..."));

            // Find owned commanders
            List<Entity> commanders = player.m_9236_().m_6249_(player,
                    new AABB(player.m_20183_()).m_82400_(50.0),
                    entity -> entity instanceof AbstractLeaderEntity leader &&
                            leader.getOwnerUUID() != null &&
                            leader.getOwnerUUID().equals(player.m_20148_())
            );

            if (commanders.isEmpty()) {
                player.m_213846_(Component.m_237113_("§c[DEBUG] No owned commanders found for formation testing"));
                return 0;
            }

            for (Entity entity : commanders) {
                AbstractLeaderEntity commander = (AbstractLeaderEntity) entity;
                String name = commander.m_7755_().getString();

                player.m_213846_(Component.m_237113_("§a[DEBUG] Testing formations for: " + name));

                SiegeFormationManager formationManager = SiegeCommandProcessor.getFormationManager(commander);
                if (formationManager == null) {
                    player.m_213846_(Component.m_237113_("§c[DEBUG] No formation manager - creating one..."));

                    // Try to create formation manager
                    formationManager = SiegeCommandProcessor.getOrCreateFormationManager(commander);
                    if (formationManager == null) {
                        player.m_213846_(Component.m_237113_("§c[DEBUG] Failed to create formation manager"));
                        continue;
                    }
                }

                // Test current formation
                SiegeFormationManager.FormationState currentState = formationManager.getCurrentState();
                player.m_213846_(Component.m_237113_("§a[DEBUG] Current formation: " + currentState));

                // Test each formation
                for (SiegeFormationManager.FormationState state : SiegeFormationManager.FormationState.values()) {
                    // Per-state try: an exception from setting or ticking one state is reported
                    // and logged, and the loop goes on to the next state.
                    try {
                        formationManager.setFormationState(state);

                        // Verify the formation was actually set
                        SiegeFormationManager.FormationState actualState = formationManager.getCurrentState();
                        // Identity comparison is exact for enum constants; a set call that leaves
                        // a different state shows as FAILED and skips the tick.
                        boolean success = actualState == state;

                        player.m_213846_(Component.m_237113_(String.format(
                                "§a[DEBUG] Formation %s: %s", state, success ? "§aOK" : "§cFAILED"
                        )));

                        if (success) {
                            // Test formation tick
                            formationManager.tick();
                            player.m_213846_(Component.m_237113_("§a[DEBUG] Formation tick: §aOK"));
                        }

                    } catch (Exception e) {
                        player.m_213846_(Component.m_237113_("§c[DEBUG] Formation " + state + " failed: " + e.getMessage()));
                        ModMain.LOGGER.error("DEBUG: Formation {} failed", state, e);
                    }
                }

                // Reset to original formation
                formationManager.setFormationState(currentState);
            }

            return 1;

        } catch (Exception e) {
            ModMain.LOGGER.error("Error in debug formations command", e);
            context.getSource().m_81352_(Component.m_237113_("Debug command failed: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Runs commanders, army and formations in that order on the same context and ignores their
     * return values; each catches its own exceptions, so one failing still lets the next run, and
     * this method returns 1 unless its own steps throw.
     */
    private static int debugAll(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().m_81375_();

            player.m_213846_(Component.m_237113_("§6[SIEGE DEBUG] Running comprehensive debug analysis..."));

            // Run all debug functions
            debugCommanders(context);
            debugArmy(context);
            debugFormations(context);

            player.m_213846_(Component.m_237113_("§6[SIEGE DEBUG] Analysis complete! Check console for detailed logs."));

            return 1;

        } catch (Exception e) {
            ModMain.LOGGER.error("Error in debug all command", e);
            context.getSource().m_81352_(Component.m_237113_("Debug command failed: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Prints ownership, the alive flag, army size, formation state and a readiness verdict for one
     * leader. It returns early when the army field is null or its unit list is null or empty, in
     * which case no log line is written for that commander.
     */
    private static void debugSingleCommander(ServerPlayer player, AbstractLeaderEntity commander) {
        String name = commander.m_7755_().getString();
        boolean owned = commander.getOwnerUUID() != null && commander.getOwnerUUID().equals(player.m_20148_());

        player.m_213846_(Component.m_237113_("§a[DEBUG] === Commander: " + name + " ==="));
        player.m_213846_(Component.m_237113_("§a[DEBUG] Owned by you: " + (owned ? "§aYES" : "§cNO")));
        player.m_213846_(Component.m_237113_("§a[DEBUG] Alive: " + (commander.m_6084_() ? "§aYES" : "§cNO")));

        // Check army
        if (commander.army == null) {
            player.m_213846_(Component.m_237113_("§c[DEBUG] No army assigned to commander"));
            return;
        }

        List<AbstractRecruitEntity> units = commander.army.getAllRecruitUnits();
        if (units == null || units.isEmpty()) {
            player.m_213846_(Component.m_237113_("§c[DEBUG] Army has no units"));
            return;
        }

        int total = units.size();
        // The stream count is a long and is narrowed to int; for example, a list of 12 units where
        // 9 pass the LivingEntity check gives total 12 and alive 9.
        int alive = (int) units.stream().filter(LivingEntity::m_6084_).count();

        player.m_213846_(Component.m_237113_("§a[DEBUG] Army size: " + total + " (alive: " + alive + ")"));

        // Check formation manager
        SiegeFormationManager formationManager = SiegeCommandProcessor.getFormationManager(commander);
        if (formationManager != null) {
            player.m_213846_(Component.m_237113_("§a[DEBUG] Formation: " + formationManager.getCurrentState()));
        } else {
            player.m_213846_(Component.m_237113_("§c[DEBUG] No formation manager"));
        }

        // Check siege readiness
        boolean siegeReady = alive >= 10; // Basic check
        // Readiness counts living units only, so 12 units with 3 alive reports NO.
        player.m_213846_(Component.m_237113_("§a[DEBUG] Siege ready: " + (siegeReady ? "§aYES" : "§cNO")));

        ModMain.LOGGER.info("DEBUG: Commander {} - Army: {} units ({} alive) | Siege ready: {}",
                name, total, alive, siegeReady);
    }
}
