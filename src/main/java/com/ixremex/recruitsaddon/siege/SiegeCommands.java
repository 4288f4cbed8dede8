/*
 * Registers an operator-only "/siege" command tree and turns each subcommand into a call on
 * SiegeCommandProcessor or on a SiegeFormationManager for one commander entity owned by the
 * executing player. Every subcommand has two forms. The bare form picks the owned commander
 * nearest the player within a 128-block cube. The "for <commander>" form looks the commander up by
 * UUID across all server levels. Each handler resolves the player and finds the commander; if
 * there is none it sends an error and returns 0, otherwise it applies the action, sends feedback
 * and returns 1.
 */
package com.ixremex.recruitsaddon.siege;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.talhanation.recruits.entities.AbstractLeaderEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public class SiegeCommands {
    
    /**
     * Builds the tree from the inside out, nesting each argument node inside the one before it, so
     * x, y and z must all be given before the command can run. The optional "for <commander>"
     * branch hangs off a node that already has its own executes, which is what makes the suffix
     * optional rather than required.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission requirement sits on the root "siege" node, so it gates every subcommand
        // below it, the read-only status included.
        LiteralArgumentBuilder<CommandSourceStack> siege = Commands.m_82127_("siege")
            .requires(source -> source.m_6761_(2)); // OP level 2 or higher
        
        // /siege command <x> <y> <z> [for <commander_uuid>]
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.m_82127_("command")
            .then(Commands.m_82129_("x", IntegerArgumentType.integer())
                .then(Commands.m_82129_("y", IntegerArgumentType.integer())
                    .then(Commands.m_82129_("z", IntegerArgumentType.integer())
                        .executes(SiegeCommands::executeSiegeCommand)
                        .then(Commands.m_82127_("for")
                            .then(Commands.m_82129_("commander", UuidArgument.m_113850_())
                                .executes(SiegeCommands::executeSiegeCommandFor))))));
        
        // /siege status [for <commander_uuid>]
        LiteralArgumentBuilder<CommandSourceStack> status = Commands.m_82127_("status")
            .executes(SiegeCommands::executeStatus)
            .then(Commands.m_82127_("for")
                .then(Commands.m_82129_("commander", UuidArgument.m_113850_())
                    .executes(SiegeCommands::executeStatusFor)));
        
        // /siege cancel [for <commander_uuid>]
        LiteralArgumentBuilder<CommandSourceStack> cancel = Commands.m_82127_("cancel")
            .executes(SiegeCommands::executeCancel)
            .then(Commands.m_82127_("for")
                .then(Commands.m_82129_("commander", UuidArgument.m_113850_())
                    .executes(SiegeCommands::executeCancelFor)));
        
        // /siege retreat [for <commander_uuid>]
        LiteralArgumentBuilder<CommandSourceStack> retreat = Commands.m_82127_("retreat")
            .executes(SiegeCommands::executeRetreat)
            .then(Commands.m_82127_("for")
                .then(Commands.m_82129_("commander", UuidArgument.m_113850_())
                    .executes(SiegeCommands::executeRetreatFor)));

        // /siege formation <march | combat | siege | cycle> [for <commander_uuid>]
        LiteralArgumentBuilder<CommandSourceStack> formation = Commands.m_82127_("formation")
            .then(Commands.m_82127_("march")
                .executes(ctx -> executeFormationChange(ctx, SiegeFormationManager.FormationState.MARCH))
                .then(Commands.m_82127_("for")
                    .then(Commands.m_82129_("commander", UuidArgument.m_113850_())
                        .executes(ctx -> executeFormationChangeFor(ctx, SiegeFormationManager.FormationState.MARCH)))))
            .then(Commands.m_82127_("combat")
                .executes(ctx -> executeFormationChange(ctx, SiegeFormationManager.FormationState.COMBAT))
                .then(Commands.m_82127_("for")
                    .then(Commands.m_82129_("commander", UuidArgument.m_113850_())
                        .executes(ctx -> executeFormationChangeFor(ctx, SiegeFormationManager.FormationState.COMBAT)))))
            .then(Commands.m_82127_("siege")
                .executes(ctx -> executeFormationChange(ctx, SiegeFormationManager.FormationState.SIEGE))
                .then(Commands.m_82127_("for")
                    .then(Commands.m_82129_("commander", UuidArgument.m_113850_())
                        .executes(ctx -> executeFormationChangeFor(ctx, SiegeFormationManager.FormationState.SIEGE)))))
            .then(Commands.m_82127_("cycle")
                .executes(SiegeCommands::executeFormationCycle)
                .then(Commands.m_82127_("for")
                    .then(Commands.m_82129_("commander", UuidArgument.m_113850_())
                        .executes(SiegeCommands::executeFormationCycleFor))));
        
        // All five subcommands attach to the same gated root, so the permission check is declared
        // once for the whole tree rather than per branch.
        dispatcher.register(siege
            .then(command)
            .then(status)
            .then(cancel)
            .then(retreat)
            .then(formation));
    }
    
    /**
     * Targets the owned commander nearest the player and sends it to the typed coordinates, which
     * are used exactly as entered and passed unchanged into issueSiegeCommand.
     */
    private static int executeSiegeCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The player is needed twice below: its position centres the search box, and the object
        // itself is compared with each commander's owner.
        ServerPlayer player = context.getSource().m_81375_();
        
        // Get coordinates
        int x = IntegerArgumentType.getInteger(context, "x");
        int y = IntegerArgumentType.getInteger(context, "y");
        int z = IntegerArgumentType.getInteger(context, "z");
        
        // Find nearest commander
        AbstractLeaderEntity commander = findNearestCommander(player);
        // Null means no entity owned by this player lay inside the 128-block search cube.
        // Returning 0 tells the dispatcher the command did nothing.
        if (commander == null) {
            context.getSource().m_81352_(Component.m_237113_("No commander found nearby!"));
            return 0;
        }
        
        // Check requirements
        if (!SiegeCommandProcessor.canIssueSiegeCommand(commander)) {
            // This text is only a message. Which rule is actually enforced is decided inside
            // canIssueSiegeCommand, so the wording has to be kept in step with that method by
            // hand.
            context.getSource().m_81352_(Component.m_237113_("Commander cannot execute siege commands! Requirements: 3+ units, 2+ different types"));
            return 0;
        }
        
        // Issue command to specific coordinates
        BlockPos targetPos = new BlockPos(x, y, z);
        // Reached only after the requirement check above has passed, so issueSiegeCommand never
        // sees a commander that canIssueSiegeCommand rejected.
        SiegeCommandProcessor.issueSiegeCommand(commander, targetPos);
        
        // The message is built in a supplier, so its text is only assembled when feedback is
        // actually sent. The true flag also relays the confirmation to other operators, unlike the
        // status lines.
        context.getSource().m_288197_(() -> 
            Component.m_237113_("Siege command issued to " + commander.m_7755_().getString() + " for position " + targetPos.m_123344_()), true);
        
        return 1;
    }
    
    /**
     * Same flow as executeSiegeCommand, except that the commander comes from the UUID argument, so
     * it can be anywhere on the server rather than only near the player.
     */
    private static int executeSiegeCommandFor(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        
        // Get coordinates
        int x = IntegerArgumentType.getInteger(context, "x");
        int y = IntegerArgumentType.getInteger(context, "y");
        int z = IntegerArgumentType.getInteger(context, "z");
        
        // Get target commander UUID
        UUID commanderId = UuidArgument.m_113853_(context, "commander");
        // A null result covers three cases: an unknown or unloaded UUID, an entity that is not a
        // commander, and a commander owned by someone else. That is why the error message names
        // both causes.
        AbstractLeaderEntity commander = getCommanderByUUID(player, commanderId);
        if (commander == null) {
            context.getSource().m_81352_(Component.m_237113_("Commander UUID not found or not owned by you!"));
            return 0;
        }
        
        // Check requirements
        if (!SiegeCommandProcessor.canIssueSiegeCommand(commander)) {
            context.getSource().m_81352_(Component.m_237113_("Commander cannot execute siege commands! Requirements: 3+ units, 2+ different types"));
            return 0;
        }
        
        // Issue command to specific coordinates
        BlockPos targetPos = new BlockPos(x, y, z);
        SiegeCommandProcessor.issueSiegeCommand(commander, targetPos);
        
        context.getSource().m_288197_(() -> 
            Component.m_237113_("Siege command issued to " + commander.m_7755_().getString() + " for position " + targetPos.m_123344_()), true);
        
        return 1;
    }
    
    /**
     * Advances the nearest owned commander to the next formation in a fixed cycle and reports the
     * new state.
     */
    private static int executeFormationCycle(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        
        // Find nearest commander
        AbstractLeaderEntity commander = findNearestCommander(player);
        if (commander == null) {
            context.getSource().m_81352_(Component.m_237113_("No commander found nearby!"));
            return 0;
        }
        
        // Get current formation and cycle to next
        SiegeFormationManager formationManager = SiegeCommandProcessor.getOrCreateFormationManager(commander);
        // The manager was fetched with getOrCreate, so a commander without one is first given a
        // fresh manager, and the cycle then starts from whatever state that new manager reports.
        SiegeFormationManager.FormationState current = formationManager.getCurrentState();
        SiegeFormationManager.FormationState next;
        
        // Fixed cycle MARCH to COMBAT to SIEGE and back to MARCH. For example, a commander
        // currently in COMBAT moves to SIEGE. The default branch sends any other state to MARCH.
        switch (current) {
            case MARCH:
                next = SiegeFormationManager.FormationState.COMBAT;
                break;
            case COMBAT:
                next = SiegeFormationManager.FormationState.SIEGE;
                break;
            case SIEGE:
            default:
                next = SiegeFormationManager.FormationState.MARCH;
                break;
        }
        
        // The state is set before the feedback is built, so the message names the state now in
        // effect.
        formationManager.setFormationState(next);
        
        context.getSource().m_288197_(() -> 
            Component.m_237113_("Formation changed to " + next + " for " + commander.m_7755_().getString()), true);
        
        return 1;
    }
    
    /**
     * Read-only. It uses getFormationManager rather than getOrCreateFormationManager, so asking
     * for status never creates a manager; the formation line is simply left out when none exists.
     */
    private static int executeStatus(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        
        // Find nearest commander
        AbstractLeaderEntity commander = findNearestCommander(player);
        if (commander == null) {
            context.getSource().m_81352_(Component.m_237113_("No commander found nearby!"));
            return 0;
        }
        
        String status = SiegeCommandProcessor.getSiegeCommandStatus(commander);
        SiegeFormationManager formationManager = SiegeCommandProcessor.getFormationManager(commander);
        
        // Status lines pass false, so they go only to the caller and are not relayed to other
        // operators, unlike the confirmations sent by the action commands.
        context.getSource().m_288197_(() -> Component.m_237113_("Commander: " + commander.m_7755_().getString()), false);
        context.getSource().m_288197_(() -> Component.m_237113_("Status: " + status), false);
        
        // Show army composition
        if (commander.army != null) {
            // Skipped when the commander has no army object. The size shown is the count of every
            // recruit unit the army reports.
            context.getSource().m_288197_(() -> Component.m_237113_("Army size: " + commander.army.getAllRecruitUnits().size()), false);
        }
        
        // Show formation info
        if (formationManager != null) {
            context.getSource().m_288197_(() -> Component.m_237113_("Formation: " + formationManager.getCurrentState()), false);
        }
        
        return 1;
    }
    
    /**
     * Delegates to cancelSiegeCommand for the nearest owned commander. Success is reported whether
     * or not a siege command was active, because nothing here checks.
     */
    private static int executeCancel(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        
        // Find nearest commander
        AbstractLeaderEntity commander = findNearestCommander(player);
        if (commander == null) {
            context.getSource().m_81352_(Component.m_237113_("No commander found nearby!"));
            return 0;
        }
        
        SiegeCommandProcessor.cancelSiegeCommand(commander);
        
        context.getSource().m_288197_(() -> 
            Component.m_237113_("Siege command cancelled for " + commander.m_7755_().getString()), true);
        
        return 1;
    }
    
    /**
     * Delegates to emergencyRetreat for the nearest owned commander. As with cancel, there is no
     * requirement check here, so any owned commander can be ordered back.
     */
    private static int executeRetreat(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        
        // Find nearest commander
        AbstractLeaderEntity commander = findNearestCommander(player);
        if (commander == null) {
            context.getSource().m_81352_(Component.m_237113_("No commander found nearby!"));
            return 0;
        }
        
        SiegeCommandProcessor.emergencyRetreat(commander);
        
        context.getSource().m_288197_(() -> 
            Component.m_237113_("Emergency retreat ordered for " + commander.m_7755_().getString()), true);
        
        return 1;
    }

    /**
     * Shared by the march, combat and siege literals. Each registration lambda binds its own
     * state, so this one method serves all three.
     */
    private static int executeFormationChange(CommandContext<CommandSourceStack> context, SiegeFormationManager.FormationState newState) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        
        // Find nearest commander
        AbstractLeaderEntity commander = findNearestCommander(player);
        if (commander == null) {
            context.getSource().m_81352_(Component.m_237113_("No commander found nearby!"));
            return 0;
        }
        
        // getOrCreate lets a formation be set even on a commander whose manager was never created
        // when it joined the level, for example because it missed the army requirements then.
        SiegeFormationManager formationManager = SiegeCommandProcessor.getOrCreateFormationManager(commander);
        formationManager.setFormationState(newState);
        
        context.getSource().m_288197_(() -> 
            Component.m_237113_("Formation changed to " + newState + " for " + commander.m_7755_().getString()), true);
        
        return 1;
    }

    /**
     * UUID counterpart of executeStatus, with the same read-only behaviour: no manager is created,
     * and lines are sent only to the caller.
     */
    private static int executeStatusFor(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        UUID commanderId = UuidArgument.m_113853_(context, "commander");
        AbstractLeaderEntity commander = getCommanderByUUID(player, commanderId);
        if (commander == null) {
            context.getSource().m_81352_(Component.m_237113_("Commander UUID not found or not owned by you!"));
            return 0;
        }

        String status = SiegeCommandProcessor.getSiegeCommandStatus(commander);
        SiegeFormationManager formationManager = SiegeCommandProcessor.getFormationManager(commander);

        context.getSource().m_288197_(() -> Component.m_237113_("Commander: " + commander.m_7755_().getString()), false);
        context.getSource().m_288197_(() -> Component.m_237113_("Status: " + status), false);
        if (commander.army != null) {
            context.getSource().m_288197_(() -> Component.m_237113_("Army size: " + commander.army.getAllRecruitUnits().size()), false);
        }
        if (formationManager != null) {
            context.getSource().m_288197_(() -> Component.m_237113_("Formation: " + formationManager.getCurrentState()), false);
        }
        return 1;
    }

    /**
     * UUID counterpart of executeCancel. Ownership is already enforced by getCommanderByUUID, so
     * no further check is made here.
     */
    private static int executeCancelFor(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        UUID commanderId = UuidArgument.m_113853_(context, "commander");
        AbstractLeaderEntity commander = getCommanderByUUID(player, commanderId);
        if (commander == null) {
            context.getSource().m_81352_(Component.m_237113_("Commander UUID not found or not owned by you!"));
            return 0;
        }
        SiegeCommandProcessor.cancelSiegeCommand(commander);
        context.getSource().m_288197_(() -> Component.m_237113_("Siege command cancelled for " + commander.m_7755_().getString()), true);
        return 1;
    }

    /**
     * UUID counterpart of executeRetreat. It reaches a commander in any loaded level, not only one
     * near the player.
     */
    private static int executeRetreatFor(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        UUID commanderId = UuidArgument.m_113853_(context, "commander");
        AbstractLeaderEntity commander = getCommanderByUUID(player, commanderId);
        if (commander == null) {
            context.getSource().m_81352_(Component.m_237113_("Commander UUID not found or not owned by you!"));
            return 0;
        }
        SiegeCommandProcessor.emergencyRetreat(commander);
        context.getSource().m_288197_(() -> Component.m_237113_("Emergency retreat ordered for " + commander.m_7755_().getString()), true);
        return 1;
    }

    /**
     * UUID counterpart of executeFormationChange, with the target state bound by the registration
     * lambda.
     */
    private static int executeFormationChangeFor(CommandContext<CommandSourceStack> context, SiegeFormationManager.FormationState newState) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        UUID commanderId = UuidArgument.m_113853_(context, "commander");
        AbstractLeaderEntity commander = getCommanderByUUID(player, commanderId);
        if (commander == null) {
            context.getSource().m_81352_(Component.m_237113_("Commander UUID not found or not owned by you!"));
            return 0;
        }
        SiegeFormationManager formationManager = SiegeCommandProcessor.getOrCreateFormationManager(commander);
        formationManager.setFormationState(newState);
        context.getSource().m_288197_(() -> Component.m_237113_("Formation changed to " + newState + " for " + commander.m_7755_().getString()), true);
        return 1;
    }

    private static int executeFormationCycleFor(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        UUID commanderId = UuidArgument.m_113853_(context, "commander");
        AbstractLeaderEntity commander = getCommanderByUUID(player, commanderId);
        if (commander == null) {
            context.getSource().m_81352_(Component.m_237113_("Commander UUID not found or not owned by you!"));
            return 0;
        }
        SiegeFormationManager formationManager = SiegeCommandProcessor.getOrCreateFormationManager(commander);
        SiegeFormationManager.FormationState current = formationManager.getCurrentState();
        SiegeFormationManager.FormationState next;
        // Same cycle table as executeFormationCycle. Any change to the order must be made in both
        // places to keep the two forms consistent.
        switch (current) {
            case MARCH: next = SiegeFormationManager.FormationState.COMBAT; break;
            case COMBAT: next = SiegeFormationManager.FormationState.SIEGE; break;
            case SIEGE:
            default: next = SiegeFormationManager.FormationState.MARCH; break;
        }
        formationManager.setFormationState(next);
        context.getSource().m_288197_(() -> Component.m_237113_("Formation changed to " + next + " for " + commander.m_7755_().getString()), true);
        return 1;
    }

    /**
     * Searches an axis-aligned cube extending 128 blocks each way on all three axes around the
     * player, not a sphere. A commander near a corner, at offsets (128, 128, 128), is about 221.7
     * blocks away in a straight line and still counts.
     */
    private static AbstractLeaderEntity findNearestCommander(ServerPlayer player) {
        double searchRange = 128.0;
        AABB searchBox = new AABB(
            player.m_20185_() - searchRange, player.m_20186_() - searchRange, player.m_20189_() - searchRange,
            player.m_20185_() + searchRange, player.m_20186_() + searchRange, player.m_20189_() + searchRange
        );
        
        // The player itself is excluded from the query, and only entities in the player's current
        // level are considered. A commander in another dimension needs the UUID form.
        List<Entity> entities = player.m_9236_().m_45933_(player, searchBox);
        AbstractLeaderEntity closestCommander = null;
        // Starting at Double.MAX_VALUE ensures that the first owned commander found always becomes
        // the initial pick.
        double closestDistance = Double.MAX_VALUE;
        
        for (Entity entity : entities) {
            // Ownership here is object identity with getOwner() only. Unlike getCommanderByUUID,
            // there is no fallback to the owner's UUID.
            if (entity instanceof AbstractLeaderEntity commander) {
                // Check if player owns this commander
                if (commander.getOwner() == player) {
                    double distance = player.m_20280_(commander);
                    // Strict less-than keeps the earlier entity in the list when two commanders
                    // are equally close.
                    if (distance < closestDistance) {
                        closestDistance = distance;
                        closestCommander = commander;
                    }
                }
            }
        }
        
        // Null when no owned commander was in the box. Every caller turns that into the "No
        // commander found nearby!" error.
        return closestCommander;
    }

    /**
     * Scans every level the server holds and returns the first match, so the entity must currently
     * be loaded. A match owned by someone else does not stop the search; it falls through and the
     * loop moves on to the next level.
     */
    private static AbstractLeaderEntity getCommanderByUUID(ServerPlayer player, UUID commanderId) {
        // Any null input, including a player with no server reference, yields null, which callers
        // report as not found or not owned.
        if (player == null || commanderId == null || player.f_8924_ == null) return null;
        
        MinecraftServer server = player.f_8924_;
        
        for (ServerLevel level : server.m_129785_()) {
            Entity commanderEntity = level.m_8791_(commanderId);
            if (commanderEntity instanceof AbstractLeaderEntity commander) {
                // Check if player owns this commander
                if (commander.getOwner() == player) {
                    return commander;
                }
                
                // Also check by UUID in case owner object doesn't match directly
                if (commander.getOwnerUUID() != null && commander.getOwnerUUID().equals(player.m_20148_())) {
                    // Fallback for when getOwner does not return this exact player object but the
                    // owner UUID stored on the commander equals the player's UUID.
                    return commander;
                }
            }
        }
        
        return null;
    }
}
