/*
 * Builds the buttons of a siege category on a CommandScreen and carries out their clicks on the
 * client. createButtons first picks the player's own leader entity with the lowest m_20280_ value
 * inside a 50.0 search box, and shows only a help button when there is none. Otherwise it counts
 * that leader's assigned recruits and their unit types to decide which buttons are active. Each
 * button's handler sends a NetworkHandler message to the server, sends a "siege ..." command text
 * through the player's f_108617_ connection, opens chat, or prints local chat lines. Handlers act
 * on the leader found when the buttons were built, and only the Debug button searches again.
 */
package com.ixremex.recruitsaddon.client.gui;

import com.ixremex.recruitsaddon.ModMain;
import com.ixremex.recruitsaddon.network.MessageAssignAllToCommander;
import com.ixremex.recruitsaddon.network.MessageAssignMultipleGroupsToCommander;
import com.ixremex.recruitsaddon.network.MessageUnassignFromCommander;
import com.ixremex.recruitsaddon.network.NetworkHandler;
import com.talhanation.recruits.client.gui.CommandScreen;
import com.talhanation.recruits.client.gui.commandscreen.ICommandCategory;
import com.talhanation.recruits.client.gui.group.RecruitsGroup;
import com.talhanation.recruits.entities.AbstractLeaderEntity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Category used by the command screen through ICommandCategory; it has no fields, so every button
 * state is worked out again each time createButtons runs.
 */
public class SiegeCommandCategory implements ICommandCategory {

    @Override
    public Component getToolTipName() {
        return Component.m_237113_("Siege Commands");
    }

    @Override
    public ItemStack getIcon() {
        return new ItemStack(Items.f_42383_);
    }
    @Override
    public void createButtons(CommandScreen screen, int x, int y, List<RecruitsGroup> groups, Player player) {
        // Without a player there is no owner to match leaders against, so no buttons are added at
        // all.
        if (player == null) return;

        // Get siege commander
        AbstractLeaderEntity commander = player.m_9236_().m_6443_(AbstractLeaderEntity.class,
                        player.m_20191_().m_82400_(50.0D),
                        entity -> entity != null && entity.m_6084_() &&
                                entity.getOwnerUUID() != null &&
                                entity.getOwnerUUID().equals(player.m_20148_()))
                .stream()
                .min((e1, e2) -> Double.compare(e1.m_20280_(player), e2.m_20280_(player)))
                .orElse(null);
        if (commander == null) {
            // If no commander found, show a debug button with search instruction
            Button debugButton = Button.m_253074_(Component.m_237113_("No Commander Found"),
                            b -> {
                                player.m_213846_(Component.m_237113_("§cNo commander found within 50 blocks. Make sure you have a recruited commander nearby."));
                            })
                    .m_252987_(x, y - 50, 120, 20)
                    .m_257505_(Tooltip.m_257550_(Component.m_237113_("No commander detected. Click for help.")))
                    .m_253136_();
            // The placeholder stays active, so a click shows its help message.
            debugButton.f_93623_ = true;
            screen.m_142416_(debugButton);
            // Returning here lets the rest of the method rely on a non-null commander.
            return;
        }

        // Three columns at x - 90, x and x + 90 with width 85 leave a 5-wide gap; rows sit at
        // startY - 25, startY, startY + 25 and startY + 50, so with y = 200 they land at 125, 150,
        // 175 and 200.
        int buttonWidth = 85;
        int buttonHeight = 20;
        int startY = y - 50;

        // Determine if the player can siege or cancel siege (commander has assigned units)
        List<AbstractRecruitEntity> assignedNearbyForButtons = player.m_9236_()
                .m_6443_(AbstractRecruitEntity.class,
                        commander.m_20191_().m_82400_(100.0D),
                        recruit -> recruit != null && recruit.m_6084_() &&
                                recruit.getProtectUUID() != null &&
                                recruit.getProtectUUID().equals(commander.m_20148_()));
        // A single assigned recruit in range is enough to activate the Unassign, Formation,
        // Status, Cancel and Retreat buttons.
        boolean hasSiegeCapability = commander != null && !assignedNearbyForButtons.isEmpty();

        // Validate minimum requirements for siege
        Predicate<AbstractRecruitEntity> isCavalryBtn = r -> r.m_20202_() instanceof AbstractHorse &&
                !(r.m_21205_().m_41720_() instanceof BowItem) &&
                !(r.m_21205_().m_41720_() instanceof CrossbowItem);
        Predicate<AbstractRecruitEntity> isBowmanBtn = r -> r.m_21205_().m_41720_() instanceof BowItem ||
                r.m_21205_().m_41720_() instanceof CrossbowItem;
        Predicate<AbstractRecruitEntity> isShieldmanBtn = r -> r.m_21206_().m_41720_() instanceof ShieldItem;

        int totalUnitsBtn = assignedNearbyForButtons.size();
        // Each of the four roles adds at most 1, so the result is 0 to 4; the first term is plain
        // infantry, a recruit that passes none of the three tests. Two bowmen plus one
        // shield-bearer on foot give 2 types, and three mounted shield-bearers also give 2 types
        // because each passes two tests.
        int uniqueTypesBtn = (assignedNearbyForButtons.stream().anyMatch(r -> !isCavalryBtn.test(r) && !isBowmanBtn.test(r) && !isShieldmanBtn.test(r)) ? 1 : 0) +
                (assignedNearbyForButtons.stream().anyMatch(isShieldmanBtn) ? 1 : 0) +
                (assignedNearbyForButtons.stream().anyMatch(isBowmanBtn) ? 1 : 0) +
                (assignedNearbyForButtons.stream().anyMatch(isCavalryBtn) ? 1 : 0);

        // Siege needs at least 3 assigned units of at least 2 types: 2 bowmen and 1 plain infantry
        // pass, while 5 bowmen fail with only 1 type.
        boolean meetsReqBtn = totalUnitsBtn >= 3 && uniqueTypesBtn >= 2;

        // Logs the counts each time the buttons are built, which shows why the Siege button is
        // inactive.
        ModMain.LOGGER.info("SIEGE VALIDATION: Commander {} has {} assigned units with {} unique types (meets requirements: {})",
                commander.m_7755_().getString(), totalUnitsBtn, uniqueTypesBtn, meetsReqBtn);

        // Row 1: General Assignment Commands
        Button assignButton = Button.m_253074_(Component.m_237113_("Assign Group"),
                        b -> assignGroupToCommander(commander, screen.getMinecraft().f_91074_, groups))
                .m_252987_(x - 90, startY - 25, buttonWidth, buttonHeight)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("Assign selected group to this commander.")))
                .m_253136_();
        if (commander == null) {
            assignButton.f_93623_ = false;
        }
        screen.m_142416_(assignButton);

        Button assignAllButton = Button.m_253074_(Component.m_237113_("Assign All"),
                        b -> assignAllToCommander(commander, screen.getMinecraft().f_91074_))
                .m_252987_(x, startY - 25, buttonWidth, buttonHeight)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("Assign all nearby recruits to this commander.")))
                .m_253136_();
        if (commander == null) {
            assignAllButton.f_93623_ = false;
        }
        screen.m_142416_(assignAllButton);

        Button unassignButton = Button.m_253074_(Component.m_237113_("Unassign All"),
                        b -> unassignAllFromCommander(commander, screen.getMinecraft().f_91074_))
                .m_252987_(x + 90, startY - 25, buttonWidth, buttonHeight)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("Remove all assigned units from this commander.")))
                .m_253136_();
        if (!hasSiegeCapability) {
            unassignButton.f_93623_ = false;
        }
        screen.m_142416_(unassignButton);

        // Row 2: Siege command - Siege at look position with validation
        Button siegeButton = Button.m_253074_(Component.m_237113_("Siege Command"),
                        b -> {
                            // The local player is checked again at click time, since the screen
                            // can outlive the moment the buttons were built.
                            if (Minecraft.m_91087_().f_91074_ != null && commander != null) {
                                siegeAtLookAtPosition(commander);
                            }
                        })
                .m_252987_(x - 90, startY, buttonWidth, buttonHeight)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("Command siege at look position.")))
                .m_253136_();
        // Unlike the other rows, this button depends on the composition check, not just on having
        // any assigned unit.
        siegeButton.f_93623_ = meetsReqBtn; // Enable/disable based on validation
        screen.m_142416_(siegeButton);

        // Formation button
        Button formationButton = Button.m_253074_(Component.m_237113_("Toggle Formation"),
                        b -> toggleFormation(commander))
                .m_252987_(x, startY, buttonWidth, buttonHeight)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("Cycle through siege formations.")))
                .m_253136_();
        if (!hasSiegeCapability) {
            formationButton.f_93623_ = false;
        }
        screen.m_142416_(formationButton);

        Button statusButton = Button.m_253074_(Component.m_237113_("Show Status"),
                        b -> showSiegeStatus(commander))
                .m_252987_(x + 90, startY, buttonWidth, buttonHeight)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("Display current siege status.")))
                .m_253136_();
        if (!hasSiegeCapability) {
            statusButton.f_93623_ = false;
        }
        screen.m_142416_(statusButton);

        // Row 3: Control Commands
        Button cancelButton = Button.m_253074_(Component.m_237113_("Cancel Siege"),
                        b -> cancelSiege(commander))
                .m_252987_(x - 90, startY + 25, buttonWidth, buttonHeight)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("Cancel current siege command.")))
                .m_253136_();
        if (!hasSiegeCapability) {
            cancelButton.f_93623_ = false;
        }
        screen.m_142416_(cancelButton);
        Button retreatButton = Button.m_253074_(Component.m_237113_("Retreat"),
                        b -> retreat(commander))
                .m_252987_(x, startY + 25, buttonWidth, buttonHeight)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("Order all units to retreat.")))
                .m_253136_();
        if (!hasSiegeCapability) {
            retreatButton.f_93623_ = false;
        }
        screen.m_142416_(retreatButton);

        // Advanced command
        Button advancedButton = Button.m_253074_(Component.m_237113_("Advanced"),
                        b -> prefillAdvancedSiegeCommand(screen))
                .m_252987_(x + 90, startY + 25, buttonWidth, buttonHeight)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("Open chat with /siege command.")))
                .m_253136_();
        // Advanced and Debug have no activity check, so they work even when the commander has no
        // assigned units.
        screen.m_142416_(advancedButton);

        // Row 4: Debug
        Button debugButton = Button.m_253074_(Component.m_237113_("Debug Army"),
                        b -> debugArmyInfo(null))
                .m_252987_(x, startY + 50, buttonWidth, buttonHeight)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("Show army composition for debugging.")))
                .m_253136_();
        screen.m_142416_(debugButton);
    }

    /**
     * Sends every non-disabled group ID in one message instead of one message per group; the
     * confirmation counts active groups, not recruits.
     */
    private void assignGroupToCommander(AbstractLeaderEntity commander, Player player, List<RecruitsGroup> groups) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || commander == null || player == null) return;
        // Only the groups that are not disabled are assigned
        List<RecruitsGroup> activeGroups = groups.stream()
                .filter(g -> !g.isDisabled())
                .toList();
        if (activeGroups.isEmpty()) {
            player.m_213846_(Component.m_237113_("§cNo active groups selected for assignment."));
            return;
        }
        // IDs keep the order of the groups list; with three groups of which one is disabled, two
        // IDs are sent.
        List<Integer> groupIds = activeGroups.stream().map(g -> g.id).toList();
        ModMain.LOGGER.info("GUI: Bulk assigning {} groups to commander {}", groupIds.size(), commander.m_7755_().getString());
        // Argument order is commander UUID, then player UUID.
        MessageAssignMultipleGroupsToCommander message = new MessageAssignMultipleGroupsToCommander(commander.m_20148_(), player.m_20148_(), groupIds);
        NetworkHandler.sendToServer(message);
        player.m_213846_(Component.m_237113_("§aAssigning " + activeGroups.size() + " active group(s) to commander " + commander.m_7755_().getString()));
    }
    /**
     * Unlike assigning, this checks locally first, so a commander without assigned units gets an
     * error line instead of a network message.
     */
    private void unassignAllFromCommander(AbstractLeaderEntity commander, Player player) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || commander == null || player == null) return;

        // Check if commander actually has nearby assigned units
        List<AbstractRecruitEntity> assignedNearby = player.m_9236_()
                .m_6443_(AbstractRecruitEntity.class,
                        commander.m_20191_().m_82400_(100.0D),
                        recruit -> recruit != null && recruit.m_6084_() &&
                                recruit.getProtectUUID() != null &&
                                recruit.getProtectUUID().equals(commander.m_20148_()));
        if (assignedNearby.isEmpty()) {
            player.m_213846_(Component.m_237113_("§cCommander " + commander.m_7755_().getString() + " has no assigned units to remove (nearby)."));
            return;
        }
        int unitCount = assignedNearby.size();
        ModMain.LOGGER.info("GUI: Unassigning {} units from commander {}", unitCount, commander.m_7755_().getString());
        // Argument order here is player UUID, then commander UUID, the reverse of the group
        // message; the message carries no unit list, so the count printed next is only the
        // client's own count within the 100.0 box.
        MessageUnassignFromCommander message = new MessageUnassignFromCommander(player.m_20148_(), commander.m_20148_());
        NetworkHandler.sendToServer(message);
        player.m_213846_(Component.m_237113_("§aRemoving " + unitCount + " assigned units from commander " + commander.m_7755_().getString()));
    }
    private void assignAllToCommander(AbstractLeaderEntity commander, Player player) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || commander == null || player == null) return;

        ModMain.LOGGER.info("GUI: Assigning all nearby recruits to commander {}", commander.m_7755_().getString());
        MessageAssignAllToCommander message = new MessageAssignAllToCommander(commander.m_20148_());
        NetworkHandler.sendToServer(message);
        // The confirmation is printed as soon as the message is sent, without waiting for any
        // reply.
        player.m_213846_(Component.m_237113_("§aAssigning all nearby recruits to commander " + commander.m_7755_().getString()));
    }
    private void siegeAtLookAtPosition(AbstractLeaderEntity commander) {
        Minecraft mc = Minecraft.m_91087_();
        // f_108617_ is required as well as the player, because the order goes out as command text
        // through it.
        if (mc.f_91074_ == null || commander == null || mc.f_91074_.f_108617_ == null) return;

        // Get player's look direction and find the target block
        HitResult hitResult = mc.f_91074_.m_19907_(100.0D, 0.0F, false);
        BlockPos targetPos = null;

        // A block hit uses the block's position and an entity hit uses the entity's block
        // position; any other result leaves targetPos null and ends in the error line.
        if (hitResult.m_6662_() == HitResult.Type.BLOCK) {
            targetPos = ((BlockHitResult)hitResult).m_82425_();
        } else if (hitResult.m_6662_() == HitResult.Type.ENTITY) {
            // If looking at an entity, use its position
            targetPos = ((EntityHitResult)hitResult).m_82443_().m_20183_();
        }

        if (targetPos != null) {
            // Send the siege order as a chat command
            String command = "siege command " + targetPos.m_123341_() + " " +
                    targetPos.m_123342_() + " " + targetPos.m_123343_() +
                    " for " + commander.m_20148_().toString();

            mc.f_91074_.f_108617_.m_246623_(command);
            mc.f_91074_.m_213846_(Component.m_237113_("§aSiege command issued to position."));
        } else {
            mc.f_91074_.m_213846_(Component.m_237113_("§cNo valid siege target found."));
        }
    }
    private void toggleFormation(AbstractLeaderEntity commander) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || commander == null || mc.f_91074_.f_108617_ == null) return;

        String command = "siege formation cycle for " + commander.m_20148_().toString();
        mc.f_91074_.f_108617_.m_246623_(command);
        mc.f_91074_.m_213846_(Component.m_237113_("§aToggling formation..."));
    }

    private void showSiegeStatus(AbstractLeaderEntity commander) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91074_.f_108617_ == null) return;

        // Without a commander the command drops its "for <uuid>" suffix; that short form applies
        // only when null is passed in.
        String command = commander != null ? "siege status for " + commander.m_20148_().toString() : "siege status";
        mc.f_91074_.f_108617_.m_246623_(command);
    }

    private void cancelSiege(AbstractLeaderEntity commander) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91074_.f_108617_ == null) return;

        // Same pattern as the status command: the UUID suffix is added only when a commander is
        // given.
        String command = commander != null ? "siege cancel for " + commander.m_20148_().toString() : "siege cancel";
        mc.f_91074_.f_108617_.m_246623_(command);
    }

    private void retreat(AbstractLeaderEntity commander) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91074_.f_108617_ == null) return;

        // Same pattern again, with "retreat" as the command word.
        String command = commander != null ? "siege retreat for " + commander.m_20148_().toString() : "siege retreat";
        mc.f_91074_.f_108617_.m_246623_(command);
    }

    /**
     * Replaces the open screen with a chat screen whose input starts with "/siege ", so the player
     * can type the rest of the command.
     */
    private void prefillAdvancedSiegeCommand(CommandScreen screen) {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(null); // Close the CommandScreen
        mc.m_91152_(new ChatScreen("/siege "));
    }

    /**
     * Prints a chat report on the client only; nothing is sent to the server.
     */
    private void debugArmyInfo(AbstractLeaderEntity commanderParam) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        AbstractLeaderEntity commander = commanderParam;
        // The search matches createButtons: owned, living, lowest m_20280_ value, 50.0 box.
        if (commander == null) {
            // Find a commander near the player if no commander was explicitly provided
            commander = mc.f_91074_.m_9236_().m_6443_(AbstractLeaderEntity.class,
                            mc.f_91074_.m_20191_().m_82400_(50.0D),
                            entity -> entity != null && entity.m_6084_() &&
                                    entity.getOwnerUUID() != null &&
                                    entity.getOwnerUUID().equals(mc.f_91074_.m_20148_()))
                    .stream()
                    .min((e1, e2) -> Double.compare(e1.m_20280_(mc.f_91074_), e2.m_20280_(mc.f_91074_)))
                    .orElse(null);
        }

        if (commander == null) {
            mc.f_91074_.m_213846_(Component.m_237113_("§cNo commander found within 50 blocks."));
            return;
        }

        // commander may be reassigned above, so the lambda below needs this effectively final
        // copy.
        AbstractLeaderEntity finalCommander = commander; // Create effectively final reference
        mc.f_91074_.m_213846_(Component.m_237113_("§d--- Army Debug Info ---"));
        mc.f_91074_.m_213846_(Component.m_237113_("§aCommander: §f" + finalCommander.m_7755_().getString()));
        // A UUID string is 36 characters, so the first 8 always exist; they are the characters
        // before its first hyphen.
        mc.f_91074_.m_213846_(Component.m_237113_("§aCommander UUID: §f" + finalCommander.m_20148_().toString().substring(0, 8) + "..."));

        // Also get all assigned recruits from the world (in case commander.army is null)
        List<AbstractRecruitEntity> nearbyRecruits = mc.f_91074_.m_9236_().m_6443_(AbstractRecruitEntity.class,
                finalCommander.m_20191_().m_82400_(100.0D), // Use the effectively final reference
                recruit -> recruit != null && recruit.m_6084_() &&
                        recruit.getProtectUUID() != null &&
                        recruit.getProtectUUID().equals(finalCommander.m_20148_()));


        // army is read directly, and null means this client has no army object for the commander,
        // so the report relies on the world search.
        if (commander.army == null) {
            mc.f_91074_.m_213846_(Component.m_237113_("§eCommander army is null, but found " + nearbyRecruits.size() + " assigned recruits nearby"));
        } else {
            List<AbstractRecruitEntity> armyUnits = commander.army.getAllRecruitUnits();
            mc.f_91074_.m_213846_(Component.m_237113_("§eArmy units: " + (armyUnits != null ? armyUnits.size() : 0)));
            mc.f_91074_.m_213846_(Component.m_237113_("§eNearby assigned: " + nearbyRecruits.size()));
        }

        // Use the best available unit list
        List<AbstractRecruitEntity> allUnits = nearbyRecruits; // Use nearby recruits as primary source
        // The army list wins only when it is non-null and strictly longer: 4 nearby and 6 in the
        // army picks the army list, while 4 and 4 keeps the nearby list.
        if (commander.army != null && commander.army.getAllRecruitUnits() != null &&
                commander.army.getAllRecruitUnits().size() > nearbyRecruits.size()) {
            allUnits = commander.army.getAllRecruitUnits();
        }

        if (allUnits.isEmpty()) {
            mc.f_91074_.m_213846_(Component.m_237113_("§cNo assigned recruits found for this commander."));
            mc.f_91074_.m_213846_(Component.m_237113_("§d-----------------------"));
            return;
        }

        // Categorize units
        Predicate<AbstractRecruitEntity> isCavalry = r -> r.m_20202_() instanceof AbstractHorse &&
                !(r.m_21205_().m_41720_() instanceof BowItem) &&
                !(r.m_21205_().m_41720_() instanceof CrossbowItem);
        Predicate<AbstractRecruitEntity> isBowman = r -> r.m_21205_().m_41720_() instanceof BowItem ||
                r.m_21205_().m_41720_() instanceof CrossbowItem;
        Predicate<AbstractRecruitEntity> isShieldman = r -> r.m_21206_().m_41720_() instanceof ShieldItem;

        // The four counts can add up to more than the total because the role tests overlap as in
        // createButtons; only infantry excludes every other role.
        long cavalryCount = allUnits.stream().filter(isCavalry).count();
        long bowmenCount = allUnits.stream().filter(isBowman).count();
        long shieldmenCount = allUnits.stream().filter(isShieldman).count();
        long infantryCount = allUnits.stream().filter(r -> !isCavalry.test(r) && !isBowman.test(r) && !isShieldman.test(r)).count();

        // Display detailed information
        if (mc.f_91074_ == null) return;
        mc.f_91074_.m_213846_(Component.m_237113_("§eTotal Assigned Units: §f" + allUnits.size()));
        mc.f_91074_.m_213846_(Component.m_237113_("§eCavalry: §f" + cavalryCount));
        mc.f_91074_.m_213846_(Component.m_237113_("§eBowmen: §f" + bowmenCount));
        mc.f_91074_.m_213846_(Component.m_237113_("§eShieldmen: §f" + shieldmenCount));
        mc.f_91074_.m_213846_(Component.m_237113_("§eInfantry: §f" + infantryCount));
        mc.f_91074_.m_213846_(Component.m_237113_("§7--- Individual Units ---"));
        // Lists at most 5 units in list order; with 8 units it prints 5 lines and then "... and 3
        // more units".
        for (int i = 0; i < Math.min(5, allUnits.size()); i++) { // Show first 5 units
            AbstractRecruitEntity unit = allUnits.get(i);
            // A recruit whose getListen is false is shown as ignoring the player.
            String listenState = unit.getListen() ? "§aListening" : "§cIgnoring player";
            mc.f_91074_.m_213846_(Component.m_237113_("§7- " + unit.m_7755_().getString() + " (" + listenState + "§7)"));
        }
        if (allUnits.size() > 5) {
            mc.f_91074_.m_213846_(Component.m_237113_("§7... and " + (allUnits.size() - 5) + " more units"));
        }

        // The empty-list path also prints this closing line, so every report that finds a
        // commander ends the same way.
        mc.f_91074_.m_213846_(Component.m_237113_("§d-----------------------"));
    }
}
