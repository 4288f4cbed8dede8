/*
 * Drives assignment through the siege category of the client command screen and through the
 * addon's network messages. It then checks the recruits' assignment marks, the chat lines the
 * player gets and the leader-screen updates sent on the Recruits channel. The helpers open a new
 * CommandScreen with the given groups and press its Siege Commands button, press buttons by label,
 * and list the active siege buttons. Each test starts its own server, and chat or deliveries are
 * compared against counts taken before the action where earlier output exists.
 */
package com.ixremex.recruitsaddon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixremex.recruitsaddon.enhancement.AssignmentReliabilityEnhancer;
import com.ixremex.recruitsaddon.network.MessageAssignAllToCommander;
import com.ixremex.recruitsaddon.network.MessageAssignGroupToCommander;
import com.ixremex.recruitsaddon.network.MessageUnassignFromCommander;
import com.ixremex.recruitsaddon.network.NetworkHandler;
import com.talhanation.recruits.Main;
import com.talhanation.recruits.client.gui.CommandScreen;
import com.talhanation.recruits.client.gui.group.RecruitsGroup;
import com.talhanation.recruits.entities.AbstractLeaderEntity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.BowmanEntity;
import com.talhanation.recruits.entities.CommanderEntity;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.entities.RecruitShieldmanEntity;
import com.talhanation.recruits.network.MessageToClientUpdateLeaderScreen;

import example.Example;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class AssignmentTest {
    /**
     * Lists the ten siege buttons in on-screen order. active() filters widgets against this list,
     * so other widgets never affect the assertions.
     */
    private static final List<String> BUTTONS = List.of("Assign Group", "Assign All", "Unassign All", "Siege Command",
            "Toggle Formation", "Show Status", "Cancel Siege", "Retreat", "Advanced", "Debug Army");

    /**
     * Each call builds a new screen, so the buttons reflect the world as it is at that moment.
     */
    private static Screen open(RecruitsGroup... groups) {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(new CommandScreen(mc.f_91074_, List.of(groups)));
        mc.getScreen().findButton("Siege Commands").press();
        // The screen is read again after the press, because the press changes what getScreen
        // returns.
        return mc.getScreen();
    }

    private static void press(String label) {
        Minecraft.m_91087_().getScreen().findButton(label).press();
    }

    /**
     * Keeps only widgets whose f_93623_ is true and whose label is in BUTTONS, in screen order.
     */
    private static List<String> active(Screen screen) {
        return screen.getWidgets().stream().filter(w -> w.f_93623_).map(w -> w.getMessage().getString())
                .filter(BUTTONS::contains).toList();
    }

    private static CommanderEntity leader(ServerPlayer owner, UUID ownerUuid, double x, double z) {
        CommanderEntity leader = Example.spawn(owner.f_8924_.overworld(), CommanderEntity::new, x, z);
        leader.setCustomName("Commander Aldric");
        leader.setOwnerUUID(ownerUuid);
        return leader;
    }

    /**
     * Uses the same three-mark check as RecruitsIntegration.isAssigned.
     */
    private static boolean assigned(AbstractRecruitEntity recruit, AbstractLeaderEntity leader) {
        return leader.m_20148_().equals(recruit.getProtectUUID()) && !recruit.getListen()
                && leader.army.getAllRecruitUnits().contains(recruit);
    }

    /**
     * Sets the three marks directly, without the addon, to build an existing assignment.
     */
    private static void give(AbstractLeaderEntity leader, AbstractRecruitEntity recruit) {
        recruit.setProtectUUID(Optional.of(leader.m_20148_()));
        recruit.setListen(false);
        leader.army.getAllRecruitUnits().add(recruit);
    }

    private static List<SimpleChannel.Delivery> deliveries() {
        return Main.SIMPLE_CHANNEL.getDeliveries();
    }

    private static int lastArmySize(ServerPlayer receiver) {
        // Takes the newest delivery on the Recruits channel and expects it to be a leader-screen
        // update addressed to this player.
        SimpleChannel.Delivery last = deliveries().get(deliveries().size() - 1);
        assertSame(receiver, last.receiver());
        return ((MessageToClientUpdateLeaderScreen) last.message()).armySize();
    }

    @Test
    void siegeCategoryShowsPlaceholderOrTenButtonsGatedByTheLeadersUnits() {
        ServerPlayer player = Example.startServer();
        // The leader at 5, 5 belongs to another owner and is ignored; the player's own leader at
        // 60, 0 is 60 blocks from the origin, beyond the 50 quoted in the chat line.
        leader(player, UUID.randomUUID(), 5, 5);
        CommanderEntity leader = leader(player, player.m_20148_(), 60, 0);

        Screen screen = open(new RecruitsGroup(1, false));
        assertEquals(List.of("Siege Commands", "No Commander Found"),
                screen.getWidgets().stream().map(w -> w.getMessage().getString()).toList());
        press("No Commander Found");
        assertEquals(List.of("§cNo commander found within 50 blocks. Make sure you have a recruited commander nearby."),
                player.getMessages());

        // At 20 blocks the leader is found and all ten buttons show, but with no units only four
        // of them are active.
        leader.setPos(20, 64, 0);
        screen = open(new RecruitsGroup(1, false));
        assertEquals(BUTTONS, screen.getWidgets().stream().map(AbstractWidget::getMessage).map(c -> c.getString())
                .filter(BUTTONS::contains).toList());
        assertEquals(List.of("Assign Group", "Assign All", "Advanced", "Debug Army"), active(screen));

        List<AbstractRecruitEntity> shieldmen = List.of(Example.recruit(player, RecruitShieldmanEntity::new, 1, 22, 2),
                Example.recruit(player, RecruitShieldmanEntity::new, 1, 24, 2), Example.recruit(player, RecruitShieldmanEntity::new, 1, 26, 2));
        // Only the protect target is set, with no army list entry, and that alone makes these
        // recruits count for the buttons.
        shieldmen.forEach(r -> r.setProtectUUID(Optional.of(leader.m_20148_())));
        assertEquals(BUTTONS.stream().filter(b -> !b.equals("Siege Command")).toList(), active(open()));

        // One shieldman plus a bowman keeps Siege Command inactive, while two shieldmen plus the
        // bowman, or three shieldmen, enable it.
        shieldmen.get(1).setProtectUUID(Optional.empty());
        shieldmen.get(2).setProtectUUID(Optional.empty());
        Example.recruit(player, BowmanEntity::new, 1, 28, 2).setProtectUUID(Optional.of(leader.m_20148_()));
        assertFalse(open().findButton("Siege Command").f_93623_);

        shieldmen.get(1).setProtectUUID(Optional.of(leader.m_20148_()));
        assertEquals(BUTTONS, active(open()));
    }

    @Test
    void assignGroupButtonAssignsTheEnabledGroupsAndUpdatesTheLeaderScreen() {
        ServerPlayer player = Example.startServer();
        CommanderEntity leader = leader(player, player.m_20148_(), 5, 5);
        AbstractRecruitEntity first = Example.recruit(player, RecruitEntity::new, 1, 2, 8);
        AbstractRecruitEntity third = Example.recruit(player, BowmanEntity::new, 3, 4, 8);
        AbstractRecruitEntity disabled = Example.recruit(player, RecruitShieldmanEntity::new, 2, 6, 8);
        // Deliveries are counted before the press, so exactly one leader-screen update can be
        // checked.
        int sent = deliveries().size();

        // Group 2 is flagged true, and its recruit stays untouched while groups 1 and 3 are
        // assigned.
        open(new RecruitsGroup(1, false), new RecruitsGroup(2, true), new RecruitsGroup(3, false));
        press("Assign Group");

        assertTrue(assigned(first, leader) && assigned(third, leader));
        assertNull(disabled.getProtectUUID());
        assertEquals(List.of("§aSuccessfully assigned 2 units from 2 group(s) to Commander Aldric",
                "§aAssigning 2 active group(s) to commander Commander Aldric"), player.getMessages());
        assertEquals(sent + 1, deliveries().size());
        assertEquals(2, lastArmySize(player));
    }

    @Test
    void assignGroupRefusesEmptySelectionTwoLeadersInAGroupBadIdsAndRepeats() {
        ServerPlayer player = Example.startServer();
        CommanderEntity leader = leader(player, player.m_20148_(), 5, 5);
        AbstractRecruitEntity recruit = Example.recruit(player, RecruitEntity::new, 1, 2, 8);
        open(new RecruitsGroup(1, true));
        press("Assign Group");
        // When the only group is flagged, nothing is assigned and the player is told no groups are
        // active.
        assertEquals(List.of("§cNo active groups selected for assignment."), player.getMessages());
        assertNull(recruit.getProtectUUID());

        open(new RecruitsGroup(1, false));
        press("Assign Group");
        assertTrue(assigned(recruit, leader));
        // A recruit added after the first press is not reached by an immediate second press,
        // although the "Assigning" line still appears.
        AbstractRecruitEntity late = Example.recruit(player, RecruitEntity::new, 1, 4, 8);
        int lines = player.getMessages().size();
        press("Assign Group");
        assertNull(late.getProtectUUID());
        assertEquals(List.of("§aAssigning 1 active group(s) to commander Commander Aldric"),
                player.getMessages().subList(lines, player.getMessages().size()));

        player = Example.startServer();
        leader = leader(player, player.m_20148_(), 5, 5);
        // Two of the player's leaders in group 4 block assignment for that group, and the chat
        // shows an error line.
        leader.setGroup(4);
        leader(player, player.m_20148_(), 8, 5).setGroup(4);
        recruit = Example.recruit(player, RecruitEntity::new, 4, 2, 8);
        open(new RecruitsGroup(4, false));
        press("Assign Group");
        assertTrue(player.getMessages().get(0).startsWith("§c§lERROR: Group 4 contains 2 commanders!"));
        assertNull(recruit.getProtectUUID());

        player = Example.startServer();
        leader(player, player.m_20148_(), 5, 5);
        // Groups 12 and -1 both assign nothing and produce the "No units were assigned" line.
        recruit = Example.recruit(player, RecruitEntity::new, 12, 2, 8);
        AbstractRecruitEntity negative = Example.recruit(player, RecruitEntity::new, -1, 4, 8);
        open(new RecruitsGroup(12, false), new RecruitsGroup(-1, false));
        press("Assign Group");
        assertEquals("§cNo units were assigned. Groups may be empty or already assigned.", player.getMessages().get(0));
        assertNull(recruit.getProtectUUID());
        assertNull(negative.getProtectUUID());
    }

    @Test
    void assignAllThenUnassignAllButtonsMoveEveryOwnRecruitInReach() {
        ServerPlayer player = Example.startServer();
        CommanderEntity leader = leader(player, player.m_20148_(), 5, 5);
        AbstractRecruitEntity near = Example.recruit(player, RecruitEntity::new, 1, 2, 8);
        // wide is 90 blocks from the leader along x and is assigned; far is 195 blocks away along
        // z and is not.
        AbstractRecruitEntity wide = Example.recruit(player, BowmanEntity::new, 2, 95, 5);
        AbstractRecruitEntity far = Example.recruit(player, RecruitEntity::new, 1, 5, 200);
        // A commander made through recruit() and a recruit with a random owner are both skipped,
        // matching ownRecruitsNear's exclusions.
        AbstractRecruitEntity otherLeader = Example.recruit(player, CommanderEntity::new, 1, 8, 8);
        AbstractRecruitEntity foreign = Example.spawn(player.f_8924_.overworld(), RecruitEntity::new, 4, 4);
        foreign.setOwnerUUID(UUID.randomUUID());

        open(new RecruitsGroup(1, false));
        press("Assign All");
        assertTrue(assigned(near, leader) && assigned(wide, leader));
        assertNull(far.getProtectUUID());
        assertNull(otherLeader.getProtectUUID());
        assertNull(foreign.getProtectUUID());
        assertEquals(List.of("§aAssigning all nearby recruits to commander Commander Aldric"), player.getMessages());
        assertEquals(2, lastArmySize(player));

        open(new RecruitsGroup(1, false));
        // Unassign reports the number of units removed, turns listen back on, clears the protect
        // target, empties the army list and sends a screen update of size 0.
        press("Unassign All");
        assertEquals("§aRemoving 2 assigned units from commander Commander Aldric", player.getMessages().get(1));
        assertTrue(near.getListen() && wide.getListen());
        assertNull(near.getProtectUUID());
        assertTrue(leader.army.getAllRecruitUnits().isEmpty());
        assertEquals(0, lastArmySize(player));
    }

    @Test
    void assignAllAndUnassignRefuseForeignAndFarLeaders() {
        ServerPlayer player = Example.startServer();
        CommanderEntity foreignLeader = leader(player, UUID.randomUUID(), 5, 5);
        AbstractRecruitEntity recruit = Example.recruit(player, RecruitEntity::new, 1, 2, 8);
        // Messages from this player naming a leader owned by someone else change nothing, for both
        // assigning and unassigning.
        NetworkHandler.sendToServer(new MessageAssignAllToCommander(foreignLeader.m_20148_()));
        assertNull(recruit.getProtectUUID());

        give(foreignLeader, recruit);
        NetworkHandler.sendToServer(new MessageUnassignFromCommander(player.m_20148_(), foreignLeader.m_20148_()));
        assertTrue(assigned(recruit, foreignLeader));

        player = Example.startServer();
        // The player's own leader is 120 blocks from the origin with a unit given to it by hand;
        // unassigning it by message leaves the assignment in place.
        CommanderEntity farLeader = leader(player, player.m_20148_(), 120, 0);
        recruit = Example.recruit(player, RecruitEntity::new, 1, 118, 2);
        give(farLeader, recruit);
        NetworkHandler.sendToServer(new MessageUnassignFromCommander(player.m_20148_(), farLeader.m_20148_()));
        assertTrue(assigned(recruit, farLeader));
    }

    @Test
    void assignGroupMessageChecksSenderGroupIdAndRateLimit() {
        ServerPlayer player = Example.startServer();
        CommanderEntity leader = leader(player, player.m_20148_(), 5, 5);
        AbstractRecruitEntity recruit = Example.recruit(player, RecruitEntity::new, 1, 2, 8);

        // A sender UUID that is not the player's is rejected.
        NetworkHandler.sendToServer(new MessageAssignGroupToCommander(leader.m_20148_(), UUID.randomUUID(), 1));
        assertNull(recruit.getProtectUUID());

        NetworkHandler.sendToServer(new MessageAssignGroupToCommander(leader.m_20148_(), player.m_20148_(), 1));
        assertTrue(assigned(recruit, leader));
        assertEquals(1, lastArmySize(player));

        AbstractRecruitEntity late = Example.recruit(player, RecruitEntity::new, 1, 4, 8);
        // A second identical message right after the first leaves the newly added recruit
        // unassigned.
        NetworkHandler.sendToServer(new MessageAssignGroupToCommander(leader.m_20148_(), player.m_20148_(), 1));
        assertNull(late.getProtectUUID());

        player = Example.startServer();
        leader = leader(player, player.m_20148_(), 5, 5);
        recruit = Example.recruit(player, RecruitEntity::new, 10, 2, 8);
        // The message refuses group 10, while the direct enhancer call accepts it; the enhancer's
        // second call returns false because nothing new is left to assign.
        NetworkHandler.sendToServer(new MessageAssignGroupToCommander(leader.m_20148_(), player.m_20148_(), 10));
        assertNull(recruit.getProtectUUID());

        assertTrue(AssignmentReliabilityEnhancer.enhancedAssignGroupToCommander(player, 10, leader));
        assertTrue(assigned(recruit, leader));
        assertFalse(AssignmentReliabilityEnhancer.enhancedAssignGroupToCommander(player, 10, leader));
    }

    @Test
    void siegeButtonsRunTheirCommandsForTheLeaderAndAdvancedOpensChat() {
        Example example = new Example();
        ServerPlayer player = example.player;
        open(new RecruitsGroup(1, false));
        int lines = player.getMessages().size();

        // The first press finds no target; after the player's rotation is set to 0, 10, the second
        // press aims at 0, 63, 9.
        press("Siege Command");
        player.setRot(0, 10);
        press("Siege Command");
        press("Show Status");
        press("Toggle Formation");
        press("Cancel Siege");
        press("Retreat");
        List<String> chat = player.getMessages().subList(lines, player.getMessages().size());
        assertEquals(List.of("§cNo valid siege target found.", "§aCommander Aldric: Advancing to siege position at 0, 63, 9",
                "Siege command issued to Commander Aldric for position 0, 63, 9", "§aSiege command issued to position.",
                "Commander: Commander Aldric", "Status: Formation: SIEGE", "Army size: 8", "Formation: SIEGE",
                "Formation changed to MARCH for Commander Aldric", "§aToggling formation...",
                "Commander Aldric: Siege command cancelled.", "Siege command cancelled for Commander Aldric",
                "Commander Aldric: Emergency retreat ordered!", "Emergency retreat ordered for Commander Aldric"), chat);

        lines = player.getMessages().size();
        press("Debug Army");
        chat = player.getMessages().subList(lines, player.getMessages().size());
        assertEquals(List.of("§d--- Army Debug Info ---", "§aCommander: §fCommander Aldric"), chat.subList(0, 2));
        // The eight Example units split into 1 cavalry (the horseman), 3 bowmen (two bowmen and
        // the crossbowman), 2 shieldmen and 2 infantry.
        assertEquals(List.of("§eArmy units: 8", "§eNearby assigned: 8", "§eTotal Assigned Units: §f8", "§eCavalry: §f1",
                "§eBowmen: §f3", "§eShieldmen: §f2", "§eInfantry: §f2", "§7--- Individual Units ---"), chat.subList(3, 11));
        // Entries 11 to 15 list five units and are not checked by value; the other 3 of the 8 are
        // summed up in one line.
        assertEquals(List.of("§7... and 3 more units", "§d-----------------------"), chat.subList(16, 18));

        // Advanced must open chat prefilled with "/siege ".
        press("Advanced");
        assertEquals("/siege ", ((ChatScreen) Minecraft.m_91087_().getScreen()).getInitial());
    }
}
