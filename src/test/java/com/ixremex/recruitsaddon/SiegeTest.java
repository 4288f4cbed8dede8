/*
 * Exercises the siege add-on through chat commands, server ticks and the siege screen. Static
 * helpers build owned or foreign leaders with chosen unit kinds, run a command while asserting its
 * result code, and read back the formation manager and army. Commands pick the nearest owned
 * leader or one named by UUID, check the army requirements and a 200 tick cooldown, then move
 * units, set their speeds and switch the manager between MARCH, COMBAT and SIEGE. Later tests
 * cover automatic formation changes when an enemy leader comes close, the hold positions each
 * formation assigns, manager lifetime, debug reports and the screen's buttons.
 */
package com.ixremex.recruitsaddon;

import static com.ixremex.recruitsaddon.siege.SiegeFormationManager.FormationState.COMBAT;
import static com.ixremex.recruitsaddon.siege.SiegeFormationManager.FormationState.MARCH;
import static com.ixremex.recruitsaddon.siege.SiegeFormationManager.FormationState.SIEGE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixremex.recruitsaddon.siege.SiegeCommandGUI;
import com.ixremex.recruitsaddon.siege.SiegeCommandProcessor;
import com.ixremex.recruitsaddon.siege.SiegeFormationManager;
import com.ixremex.recruitsaddon.siege.SiegeRequirements;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.BowmanEntity;
import com.talhanation.recruits.entities.CommanderEntity;
import com.talhanation.recruits.entities.CrossBowmanEntity;
import com.talhanation.recruits.entities.HorsemanEntity;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.entities.RecruitShieldmanEntity;
import com.talhanation.recruits.util.RecruitCommanderUtil;

import example.Example;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class SiegeTest {
    /**
     * Refusal text for an army that falls short; the command also answers with it while the
     * cooldown runs, as the cooldown test shows.
     */
    static final String UNFIT = "Commander cannot execute siege commands! Requirements: 3+ units, 2+ different types";
    /**
     * Refusal text for a UUID naming another owner's leader or no leader at all.
     */
    static final String FOREIGN = "Commander UUID not found or not owned by you!";

    @SafeVarargs
    static CommanderEntity leader(ServerPlayer owner, UUID ownerId, double x, double z, Function<Level, ? extends AbstractRecruitEntity>... kinds) {
        CommanderEntity leader = new CommanderEntity(owner.m_9236_());
        leader.setCustomName("Leader " + (int) x);
        leader.setOwnerUUID(ownerId);
        leader.setPos(x, Level.GROUND_Y, z);
        for (int i = 0; i < kinds.length; i++) {
            leader.army.getAllRecruitUnits().add(Example.recruit(owner, kinds[i], 1, x + i, z + 2));
        }
        RecruitCommanderUtil.setRecruitsFollow(leader.army.getAllRecruitUnits(), leader.m_20148_());
        RecruitCommanderUtil.setRecruitsListen(leader.army.getAllRecruitUnits(), false);
        return owner.m_9236_().addFreshEntity(leader);
    }

    /**
     * Four units of four kinds, enough for the 3 unit, 2 kind rule.
     */
    static CommanderEntity mixed(ServerPlayer owner, double x, double z) {
        return leader(owner, owner.m_20148_(), x, z, RecruitEntity::new, RecruitShieldmanEntity::new, BowmanEntity::new, HorsemanEntity::new);
    }

    /**
     * Asserts the result code (1 success, 0 refusal) and returns only the chat lines this command
     * added.
     */
    static List<String> say(ServerPlayer p, String command, int result) {
        int before = p.getMessages().size();
        assertEquals(result, p.f_8924_.runCommand(p, command), command);
        return new ArrayList<>(p.getMessages().subList(before, p.getMessages().size()));
    }

    static String last(ServerPlayer p) {
        return p.getMessages().get(p.getMessages().size() - 1);
    }

    static void tick(ServerPlayer p, int n) {
        for (int i = 0; i < n; i++) p.f_8924_.tick();
    }

    /**
     * Null until a manager exists for the leader; tests use this to see when managers appear and
     * disappear.
     */
    static SiegeFormationManager manager(CommanderEntity leader) {
        return SiegeCommandProcessor.getFormationManager(leader);
    }

    static List<AbstractRecruitEntity> units(CommanderEntity leader) {
        return leader.army.getAllRecruitUnits();
    }

    static Screen screen() {
        return Minecraft.m_91087_().getScreen();
    }

    static void open(CommanderEntity leader) {
        SiegeCommandProcessor.openSiegeCommandGUI(Minecraft.m_91087_().f_91074_, leader);
    }

    @Test
    void siegeCommandSendsTheNearestOwnedLeadersArmyToTheTarget() {
        Example ex = new Example();

        assertEquals(List.of("§aCommander Aldric: Advancing to siege position at 20, 64, 30",
                "Siege command issued to Commander Aldric for position 20, 64, 30"), say(ex.player, "/siege command 20 64 30", 1));

        for (AbstractRecruitEntity u : ex.army) {
            assertEquals(new BlockPos(20, 64, 30), u.getMovePos());
            assertTrue(u.getShouldMovePos() && u.getListen());
            assertEquals(0, u.getFollowState());
            // Expected speed by class: shieldmen 0.7, bowmen and crossbowmen 0.9, horsemen 1.1,
            // anything else 0.8; the shieldman test comes first.
            assertEquals(u instanceof RecruitShieldmanEntity ? 0.7f : u instanceof BowmanEntity || u instanceof CrossBowmanEntity ? 0.9f
                    : u instanceof HorsemanEntity ? 1.1f : 0.8f, u.moveSpeed, u.getClass().getSimpleName());
        }
        assertEquals(SIEGE, manager(ex.leader).getCurrentState());
        assertEquals(new Vec3(20, 64, 30), manager(ex.leader).getTargetPosition());
        assertEquals(2, ex.leader.getState());
        // The order starts a 200 tick cooldown that drops by one each server tick.
        assertEquals(200, ex.leader.commandCooldown);
        tick(ex.player, 1);
        assertEquals(199, ex.leader.commandCooldown);
    }

    @Test
    void siegeCommandFindsItsLeaderNearOrByUuidAndRefusesOthers() {
        ServerPlayer p = Example.startServer();
        assertEquals(List.of("No commander found nearby!"), say(p, "/siege command 0 64 0", 0));

        CommanderEntity far = mixed(p, 200, 0);
        CommanderEntity stranger = leader(p, UUID.randomUUID(), 5, 0, RecruitEntity::new, BowmanEntity::new, BowmanEntity::new);
        // Neither a leader at x 200 nor a close one owned by a random UUID is picked by the plain
        // command.
        assertEquals(List.of("No commander found nearby!"), say(p, "/siege command 0 64 0", 0));

        CommanderEntity near = mixed(p, 30, 0);
        CommanderEntity nearer = mixed(p, 20, 0);
        // With owned leaders at x 30 and x 20, only the nearer one is ordered, as the cooldowns
        // show.
        say(p, "/siege command 0 64 0", 1);
        assertEquals(200, nearer.commandCooldown);
        assertEquals(0, near.commandCooldown);

        // Naming the UUID reaches the leader at x 200 that the plain search skipped.
        say(p, "/siege command 1 64 1 for " + far.m_20148_(), 1);
        assertEquals(200, far.commandCooldown);
        assertEquals(new BlockPos(1, 64, 1), units(far).get(0).getMovePos());

        // The stranger's UUID and a random one get the same refusal, and the stranger's state
        // stays 0.
        assertEquals(List.of(FOREIGN), say(p, "/siege command 1 64 1 for " + stranger.m_20148_(), 0));
        assertEquals(List.of(FOREIGN), say(p, "/siege command 1 64 1 for " + UUID.randomUUID(), 0));
        assertEquals(0, stranger.getState());
    }

    @Test
    void requirementsCountLivingUnitsOfTwoKindsInTheArmyOrProtectingWithin100Blocks() {
        ServerPlayer p = Example.startServer();
        CommanderEntity archers = leader(p, p.m_20148_(), 0, 10, BowmanEntity::new, BowmanEntity::new, CrossBowmanEntity::new);
        // Bowmen and a crossbowman count as one kind, so three archers fail.
        assertEquals(List.of(UNFIT), say(p, "/siege command 0 64 0", 0));

        RecruitShieldmanEntity farGuard = Example.recruit(p, RecruitShieldmanEntity::new, 1, 120, 10);
        farGuard.setProtectUUID(Optional.of(archers.m_20148_()));
        // A shieldman guarding from 120 blocks away is out of the 100 block reach; the one at 8
        // blocks brings the army to two kinds.
        assertEquals(List.of(UNFIT), say(p, "/siege command 0 64 0", 0));

        RecruitShieldmanEntity guard = Example.recruit(p, RecruitShieldmanEntity::new, 1, 8, 10);
        guard.setProtectUUID(Optional.of(archers.m_20148_()));
        say(p, "/siege command 0 64 0", 1);
        assertEquals(0.9f, units(archers).get(0).moveSpeed);

        CommanderEntity few = leader(p, p.m_20148_(), -40, 0, BowmanEntity::new, BowmanEntity::new, RecruitShieldmanEntity::new);
        assertTrue(SiegeRequirements.meetsArmyRequirements(few));
        // Killing the first bowman leaves two living units of two kinds, below the three unit
        // minimum.
        units(few).get(0).hurt(1000f);
        assertEquals(List.of(UNFIT), say(p, "/siege command 0 64 0 for " + few.m_20148_(), 0));
    }

    @Test
    void cooldownRefusesASecondSiegeUntil200TicksHavePassed() {
        Example ex = new Example();
        open(ex.leader);
        Screen gui = screen();
        say(ex.player, "/siege command 20 64 20", 1);
        tick(ex.player, 100);
        // 100 ticks into the cooldown the command is refused with the requirements text.
        assertEquals(List.of(UNFIT), say(ex.player, "/siege command 30 64 30", 0));

        open(ex.leader);
        assertTrue(last(ex.player).startsWith("Commander does not meet requirements for siege commands!"));
        // Reopening is refused and the first screen stays; its button reports the wait instead,
        // and the target remains the first siege point.
        assertSame(gui, screen());
        gui.findButton("Issue Siege Command").press();
        assertTrue(ex.player.getMessages().contains("§cCommander is still processing previous command! Wait 5 seconds."));
        assertEquals(new Vec3(20, 64, 20), manager(ex.leader).getTargetPosition());

        tick(ex.player, 100);
        // After 200 ticks in all, a new siege goes through and replaces the target.
        say(ex.player, "/siege command 30 64 30", 1);
        assertEquals(new Vec3(30, 64, 30), manager(ex.leader).getTargetPosition());
    }

    @Test
    void cancelTurnsToCombatAndRetreatMarchesBackToTheLeader() {
        Example ex = new Example();
        say(ex.player, "/siege command 20 64 20", 1);

        assertEquals(List.of("Commander Aldric: Siege command cancelled.", "Siege command cancelled for Commander Aldric"),
                say(ex.player, "/siege cancel", 1));
        // Cancel switches to COMBAT at speed 1.0.
        assertEquals(COMBAT, manager(ex.leader).getCurrentState());
        ex.army.forEach(u -> assertEquals(1.0f, u.moveSpeed));

        assertEquals(List.of("Commander Aldric: Emergency retreat ordered!", "Emergency retreat ordered for Commander Aldric"),
                say(ex.player, "/siege retreat", 1));
        // Retreat switches to MARCH at speed 1.2 and makes each unit protect and follow the leader
        // with follow state 5.
        assertEquals(MARCH, manager(ex.leader).getCurrentState());
        for (AbstractRecruitEntity u : ex.army) {
            assertEquals(1.2f, u.moveSpeed);
            assertEquals(ex.leader.m_20148_(), u.getProtectUUID());
            assertTrue(u.getShouldFollow());
            assertEquals(5, u.getFollowState());
        }
    }

    @Test
    void statusAndFormationCommandsOnTheNearestLeader() {
        ServerPlayer p = Example.startServer();
        CommanderEntity l = leader(p, p.m_20148_(), 10, 0, BowmanEntity::new, BowmanEntity::new);
        assertNull(manager(l));
        // Two bowmen fail the requirements, yet status and formation orders still work; with no
        // manager yet, status says no siege is active.
        assertEquals(List.of("Commander: Leader 10", "Status: No active siege commands", "Army size: 2"), say(p, "/siege status", 1));

        assertEquals(List.of("Formation changed to COMBAT for Leader 10"), say(p, "/siege formation combat", 1));
        assertEquals(COMBAT, manager(l).getCurrentState());
        // cycle steps MARCH to COMBAT, COMBAT to SIEGE and SIEGE back to MARCH.
        String[][] steps = {{"siege", "SIEGE"}, {"march", "MARCH"}, {"cycle", "COMBAT"}, {"cycle", "SIEGE"}, {"cycle", "MARCH"}};
        for (String[] s : steps) {
            say(p, "/siege formation " + s[0], 1);
            assertEquals(s[1], manager(l).getCurrentState().name(), s[0]);
        }
        // Once a manager exists, status adds the formation as its fourth line.
        assertEquals("Formation: MARCH", say(p, "/siege status", 1).get(3));
    }

    @Test
    void everySiegeOrderTakesALeaderByUuidAnywhere() {
        ServerPlayer p = Example.startServer();
        CommanderEntity far = mixed(p, 300, 0);
        String f = " for " + far.m_20148_();
        // A leader 300 blocks out is not found without its UUID.
        say(p, "/siege status", 0);

        assertEquals(List.of("Commander: Leader 300", "Status: Formation: MARCH", "Army size: 4", "Formation: MARCH"),
                say(p, "/siege status" + f, 1));
        String[][] steps = {{"command 0 64 0", "SIEGE"}, {"formation march", "MARCH"}, {"formation siege", "SIEGE"},
                {"formation combat", "COMBAT"}, {"formation cycle", "SIEGE"}, {"retreat", "MARCH"}, {"cancel", "COMBAT"}};
        for (String[] s : steps) {
            say(p, "/siege " + s[0] + f, 1);
            assertEquals(s[1], manager(far).getCurrentState().name(), s[0]);
        }
        // Follow state 5 from the retreat survives the later cancel, which sets speed 1.0.
        for (AbstractRecruitEntity u : units(far)) {
            assertEquals(5, u.getFollowState());
            assertEquals(1.0f, u.moveSpeed);
        }

        // A leader owned by a random UUID, with no units, refuses every order and has no manager
        // afterwards.
        CommanderEntity foreign = leader(p, UUID.randomUUID(), 5, 5);
        for (String c : List.of("status", "cancel", "retreat", "formation march", "formation cycle")) {
            assertEquals(List.of(FOREIGN), say(p, "/siege " + c + " for " + foreign.m_20148_(), 0));
        }
        assertNull(manager(foreign));
    }

    @Test
    void siegeDebugReportsArmiesCommandersAndFormations() {
        Example ex = new Example();
        // The one dead unit shows up as 8 units with 7 alive in the army report.
        ex.army.get(0).hurt(1000f);

        assertEquals(List.of("§6[SIEGE DEBUG] Analyzing armies...", "§a[DEBUG] Found 2 commanders within 50 blocks",
                "§a[DEBUG] === Commander: Commander Aldric ===", "§a[DEBUG] Owned by you: §aYES", "§a[DEBUG] Alive: §aYES",
                "§a[DEBUG] Army size: 8 (alive: 7)", "§a[DEBUG] Formation: MARCH", "§a[DEBUG] Siege ready: §cNO",
                "§a[DEBUG] === Commander: Wandering Captain ===", "§a[DEBUG] Owned by you: §cNO", "§a[DEBUG] Alive: §aYES",
                "§c[DEBUG] Army has no units"), say(ex.player, "/siegedebug army", 1));
        // The expected distances come from String.format with %.1f, so 7.07 prints with one
        // decimal in the default locale.
        assertEquals(List.of("§6[SIEGE DEBUG] Analyzing commanders...", "§a[DEBUG] Found 2 leader entities within 100 blocks",
                "§a[DEBUG] Commander Aldric (CommanderEntity) - Distance: " + String.format("%.1f", 7.07f) + " - Owned: §aYES - Alive: §aYES",
                "§a[DEBUG] Wandering Captain (CommanderEntity) - Distance: " + String.format("%.1f", 40.0) + " - Owned: §cNO - Alive: §aYES"),
                say(ex.player, "/siegedebug commanders", 1));

        List<String> formations = say(ex.player, "/siegedebug formations", 1);
        assertEquals("§a[DEBUG] Current formation: MARCH", formations.get(2));
        assertTrue(formations.containsAll(List.of("§a[DEBUG] Formation MARCH: §aOK", "§a[DEBUG] Formation COMBAT: §aOK",
                "§a[DEBUG] Formation SIEGE: §aOK", "§a[DEBUG] Formation tick: §aOK")), formations.toString());
        // The formations check leaves the formation as it found it.
        assertEquals(MARCH, manager(ex.leader).getCurrentState());

        List<String> all = say(ex.player, "/siegedebug all", 1);
        assertEquals("§6[SIEGE DEBUG] Running comprehensive debug analysis...", all.get(0));
        assertEquals("§6[SIEGE DEBUG] Analyzing commanders...", all.get(1));
        // all runs the commanders report first and the armies report before the formations one,
        // then ends with the summary line.
        assertTrue(all.indexOf("§6[SIEGE DEBUG] Analyzing armies...") < all.indexOf("§6[SIEGE DEBUG] Analyzing formations..."));
        assertEquals("§6[SIEGE DEBUG] Analysis complete! Check console for detailed logs.", all.get(all.size() - 1));

        ServerPlayer alone = ex.server.addPlayer("Alex", 2, 500, 64, 500);
        assertEquals(List.of("§6[SIEGE DEBUG] Analyzing formations...", "§c[DEBUG] No owned commanders found for formation testing"),
                say(alone, "/siegedebug formations", 0));
        ServerPlayer guest = ex.server.addPlayer("Guest", 0, 0, 64, 0);
        say(guest, "/siegedebug army", 0);
        say(guest, "/siege status", 0);
    }

    @Test
    void enemyLeaderWithin50BlocksTurnsTheFormationToSiegeOnceAndItsLeavingToCombat() {
        ServerPlayer p = Example.startServer();
        ServerPlayer alex = p.f_8924_.addPlayer("Alex", 2, 500, 64, 500);
        CommanderEntity l = mixed(p, 0, 0);
        leader(p, p.m_20148_(), 20, 0);
        leader(alex, alex.m_20148_(), 60, 0);
        // Steve's own empty leader at x 20 and Alex's at x 60, beyond 50 blocks, leave the
        // formation in MARCH.
        tick(p, 40);
        assertEquals(MARCH, manager(l).getCurrentState());

        CommanderEntity enemy = leader(alex, alex.m_20148_(), 0, 40);
        tick(p, 60);
        assertEquals(SIEGE, manager(l).getCurrentState());
        // The detection message appears once over 60 ticks rather than on each check.
        assertEquals(1, p.getMessages().stream().filter("Leader 0: Enemy commander detected! Forming siege formation."::equals).count());

        p.m_9236_().removeEntity(enemy);
        tick(p, 40);
        // With the enemy gone, the formation becomes COMBAT rather than MARCH.
        assertEquals(COMBAT, manager(l).getCurrentState());
    }

    @Test
    void formationsPlaceTheUnitsEachSecond() {
        ServerPlayer p = Example.startServer();
        CommanderEntity l = mixed(p, 0, 0);
        tick(p, 40);
        // MARCH lines the four units along x at 2.5 block spacing from -5 to 2.5, level with the
        // leader's z.
        for (int i = 0; i < 4; i++) assertEquals(new Vec3((i - 2) * 2.5, 64, 0), units(l).get(i).getHoldPos(), "march " + i);

        say(p, "/siege formation combat", 1);
        tick(p, 40);
        // COMBAT makes a 2×2 grid: i % 2 picks the x column and integer i / 2 the z row, giving
        // ±1.25 on each axis.
        for (int i = 0; i < 4; i++) assertEquals(new Vec3((i % 2 - 0.5) * 2.5, 64, (i / 2 - 0.5) * 2.5), units(l).get(i).getHoldPos(), "combat " + i);

        // With a null ownerId this leader is nobody's, so the plain siege order below goes to l.
        CommanderEntity ownerless = leader(p, null, 300, 300, RecruitEntity::new, RecruitShieldmanEntity::new, BowmanEntity::new, HorsemanEntity::new);
        say(p, "/siege command 0 64 20", 1);
        ServerPlayer alex = p.f_8924_.addPlayer("Alex", 2, 500, 64, 500);
        // Alex's leader 30 blocks from l puts it in SIEGE after the order.
        leader(alex, alex.m_20148_(), 30, 0);
        tick(p, 40);
        assertEquals(SIEGE, manager(l).getCurrentState());
        List<Vec3> places = List.of(new Vec3(0, 64, 18), new Vec3(0, 64, 22), new Vec3(0, 64, 14), new Vec3(-8, 64, 20));
        // Around the target (0,64,20) the recruit stands 2 short in z, the shieldman 2 beyond, the
        // bowman 6 short and the horseman 8 aside in x.
        for (int i = 0; i < 4; i++) assertEquals(places.get(i), units(l).get(i).getHoldPos(), "siege " + i);

        assertEquals(new Vec3(303, 64, 300), units(ownerless).get(0).getHoldPos());
        // The ownerless leader's units are placed too: the first at (303,64,300) with follow state
        // 3.
        assertEquals(3, units(ownerless).get(0).getFollowState());
    }

    @Test
    void managersFollowTheLeadersJoiningLeavingAndDeath() {
        ServerPlayer p = Example.startServer();
        assertNull(manager(leader(p, p.m_20148_(), 0, 10, BowmanEntity::new, BowmanEntity::new)));
        CommanderEntity leaving = mixed(p, 10, 0);
        assertNotNull(manager(leaving));
        p.m_9236_().removeEntity(leaving);
        // A leader that fails the requirements gets no manager; a mixed one does, and loses it on
        // leaving the level.
        assertNull(manager(leaving));

        CommanderEntity calm = mixed(p, 20, 0);
        calm.hurt(1000f);
        // Killing a leader still in its starting MARCH drops the manager without a fallen message.
        assertNull(manager(calm));
        assertFalse(p.getMessages().stream().anyMatch(m -> m.contains("has fallen")));

        CommanderEntity fallen = mixed(p, 30, 0);
        say(p, "/siege formation siege for " + fallen.m_20148_(), 1);
        units(fallen).get(0).hurt(1000f);
        fallen.hurt(1000f);
        assertNull(manager(fallen));
        assertEquals("Leader 30 has fallen! Army retreating!", last(p));
        assertTrue(units(fallen).get(0).getFollowState() != 1);
        // After a siege formation order, the leader's death posts the fallen message and sets
        // follow state 1 on the living units, skipping the dead first one.
        for (int i = 1; i < 4; i++) assertEquals(1, units(fallen).get(i).getFollowState());
    }

    @Test
    void siegeScreenShowsTheArmyAndIssuesASiegeWithinRange() {
        Example ex = new Example();
        open(leader(ex.player, ex.player.m_20148_(), 30, 30, BowmanEntity::new, BowmanEntity::new));
        assertEquals("Commander does not meet requirements for siege commands! Need at least 3 units with 2 different unit types.", last(ex.player));
        // Two bowmen fail, so the screen is refused and none opens.
        assertNull(screen());

        open(ex.leader);
        assertEquals("Opening siege command interface for Commander Aldric", last(ex.player));
        Screen gui = screen();
        assertTrue(gui instanceof SiegeCommandGUI);
        GuiGraphics g = new GuiGraphics();
        gui.m_88315_(g, 0, 0, 0f);
        // The rendered text counts the Example army by kind, eight units in all.
        assertTrue(g.getTexts().containsAll(List.of("Recruits: 2", "Shieldmen: 2", "Bowmen: 3", "Cavalry: 1", "Total Units: 8",
                "Target Coordinates:", "Formation: MARCH")), g.getTexts().toString());

        // Widgets 0 and 2 take x and z; widget 1 is left as it is, and the target comes out at y
        // 64.
        EditBox x = (EditBox) gui.getWidgets().get(0);
        EditBox z = (EditBox) gui.getWidgets().get(2);
        x.m_94144_("five");
        gui.findButton("Issue Siege Command").press();
        // Non-numeric text is refused before any distance check.
        assertEquals("Invalid coordinates! Please enter valid numbers.", last(ex.player));
        x.m_94144_("5");
        z.m_94144_("106");
        gui.findButton("Issue Siege Command").press();
        assertEquals("Target coordinates too far from commander!", last(ex.player));
        assertSame(gui, screen());
        // z 106 is refused as too far and z 105 below is accepted, so for this leader the limit
        // lies between them; a refused press keeps the screen and starts no cooldown.
        assertEquals(0, ex.leader.commandCooldown);

        z.m_94144_("105");
        gui.findButton("Issue Siege Command").press();
        assertEquals("Commander Aldric received siege command for position: 5, 64, 105", last(ex.player));
        assertNull(screen());
        // An accepted press closes the screen and starts the same 200 tick cooldown as the chat
        // command.
        assertEquals(200, ex.leader.commandCooldown);
        assertEquals(new Vec3(5, 64, 105), manager(ex.leader).getTargetPosition());
    }

    @Test
    void siegeScreenButtonsFollowTheArmyAndTheManager() {
        ServerPlayer p = Example.startServer();
        CommanderEntity fourOfThree = leader(p, p.m_20148_(), 10, 0, BowmanEntity::new, RecruitShieldmanEntity::new, RecruitEntity::new, RecruitEntity::new);
        open(fourOfThree);
        assertFalse(screen().findButton("Issue Siege Command").f_93623_);
        CommanderEntity fiveOfTwo = leader(p, p.m_20148_(), 20, 0, BowmanEntity::new, BowmanEntity::new, BowmanEntity::new,
                RecruitShieldmanEntity::new, RecruitShieldmanEntity::new);
        open(fiveOfTwo);
        // The button's f_93623_ stays false for four units of three kinds and for five units of
        // two kinds.
        assertFalse(screen().findButton("Issue Siege Command").f_93623_);

        CommanderEntity l = leader(p, p.m_20148_(), 30, 0);
        units(l).addAll(units(fourOfThree));
        units(l).add(Example.recruit(p, BowmanEntity::new, 1, 30, 3));
        open(l);
        Screen gui = screen();
        // Five units of three kinds, built from fourOfThree's army plus one bowman, turn it true.
        assertTrue(gui.findButton("Issue Siege Command").f_93623_);
        int said = p.getMessages().size();
        gui.findButton("Toggle Formation").press();
        assertNull(manager(l));
        // Without a manager, Toggle Formation changes nothing and posts no message.
        assertEquals(said, p.getMessages().size());

        say(p, "/siege formation march for " + l.m_20148_(), 1);
        // Once a manager exists, each press steps the formation in the cycle command's order and
        // reports the new one.
        for (String next : List.of("COMBAT", "SIEGE", "MARCH")) {
            gui.findButton("Toggle Formation").press();
            assertEquals("Formation changed to: " + next, last(p));
            assertEquals(next, manager(l).getCurrentState().name());
        }
        gui.findButton("Cancel").press();
        // Cancel closes the screen.
        assertNull(screen());
    }
}
