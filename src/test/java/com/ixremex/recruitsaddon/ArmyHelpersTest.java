/*
 * Exercises the commander tracker, the aggressive-behaviour enhancer, a range enhancer and the
 * follow synchronizer. Each test builds leaders and units on a new server and advances it in
 * ticks. The helpers create player-owned leaders and units that carry all three assignment marks,
 * so the enhancers see those units as assigned. The assertions expect the periodic work to happen
 * in passes one second (20 ticks) apart, which is why tests tick in blocks of 20 or 40.
 */
package com.ixremex.recruitsaddon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixremex.recruitsaddon.enhancement.AggressiveBehaviorEnhancer;
import com.ixremex.recruitsaddon.enhancement.CommanderFollowSynchronizer;
import com.ixremex.recruitsaddon.enhancement.CommanderTracker;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.BowmanEntity;
import com.talhanation.recruits.entities.CommanderEntity;
import com.talhanation.recruits.entities.HorsemanEntity;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.entities.RecruitShieldmanEntity;
import com.talhanation.recruits.util.NPCArmy;

import example.Example;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import org.junit.jupiter.api.Test;

class ArmyHelpersTest {

    private static ServerLevel level(ServerPlayer p) {
        return p.f_8924_.overworld();
    }

    /**
     * Creates a leader owned by the player with no units yet. addFreshEntity hands the entity
     * back, so the call chains.
     */
    private static CommanderEntity leader(ServerPlayer p, double x, double z) {
        CommanderEntity leader = new CommanderEntity(level(p));
        leader.setOwnerUUID(p.m_20148_());
        leader.setPos(x, Level.GROUND_Y, z);
        return level(p).addFreshEntity(leader);
    }

    /** A unit of the player, properly assigned to the leader. */
    private static <T extends AbstractRecruitEntity> T unit(ServerPlayer p, CommanderEntity leader, Function<Level, T> kind, double x, double z) {
        // The unit is created in group 0, and then its protect target, listen off and army
        // membership are set by hand, the same three marks RecruitsIntegration checks.
        T unit = Example.recruit(p, kind, 0, x, z);
        unit.setProtectUUID(Optional.of(leader.m_20148_()));
        unit.setListen(false);
        leader.army.getAllRecruitUnits().add(unit);
        return unit;
    }

    /**
     * Twenty calls make one second, the period at which the tested passes are expected to run.
     */
    private static void tick(ServerPlayer p, int n) {
        for (int i = 0; i < n; i++) p.f_8924_.tick();
    }

    private static long count(List<? extends AbstractRecruitEntity> units, java.util.function.Predicate<AbstractRecruitEntity> test) {
        return units.stream().filter(test).count();
    }

    @Test
    void trackerFollowsJoinLeaveDeathAndUnload() {
        ServerPlayer p = Example.startServer();
        ServerLevel level = level(p);
        // The four leaders and a zombie are added so the test can check that the tracker lists
        // only leaders.
        CommanderEntity a = leader(p, 5, 5), killed = leader(p, 10, 10), left = leader(p, 15, 15), dead = leader(p, 20, 20);
        Example.spawn(level, Zombie::new, 3, 3);
        assertEquals(Set.of(a, killed, left, dead), Set.copyOf(CommanderTracker.getActiveCommanders(level)));

        // There are three ways out of the tracker: damage of 100, a leave-level event posted on
        // the bus, and health set to 0; only a must remain.
        killed.hurt(100);
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(left, level));
        dead.setHealth(0);
        assertEquals(List.of(a), CommanderTracker.getActiveCommanders(level));

        // Stopping the server must clear what was tracked for its level.
        p.f_8924_.stop();
        assertEquals(List.of(), CommanderTracker.getActiveCommanders(level));

        // A leader added on one new server must not appear for another new server's overworld.
        leader(Example.startServer(), 0, 0);
        assertEquals(List.of(), CommanderTracker.getActiveCommanders(level(Example.startServer())));
    }

    @Test
    void aggressiveLeaderTurnsItsUnitsOnTheNearestEnemyEachSecond() {
        // Example places zombies at x -10, z 8 and at x -12, z 9. From the leader at 5, 5 they are
        // about 15.3 and 17.5 blocks away, so the one at -10 is the nearest.
        Example ex = new Example();
        Zombie nearest = (Zombie) ex.server.overworld().getEntities().stream()
                .filter(e -> e instanceof Zombie && e.m_20185_() == -10).findFirst().orElseThrow();
        ex.leader.setState(2);
        tick(ex.player, 40);
        // The first target goal is captured after 40 ticks so the later check can prove the goal
        // is reused rather than replaced.
        Goal first = ex.army.get(0).f_21346_.getGoals().get(1).goal();
        tick(ex.player, 20);

        assertSame(nearest, ex.leader.m_5448_());
        for (AbstractRecruitEntity u : ex.army) {
            assertEquals(2, u.getState());
            assertSame(nearest, u.m_5448_());
            // Each unit must end with two target goals of priorities 2 and 1, in that order. The
            // added one, at index 1, must accept zombies but not the player or a fellow unit.
            assertEquals(List.of(2, 1), u.f_21346_.getGoals().stream().map(WrappedGoal::priority).toList());
        }
        NearestAttackableTargetGoal<?> goal = (NearestAttackableTargetGoal<?>) ex.army.get(0).f_21346_.getGoals().get(1).goal();
        assertSame(first, goal);
        assertTrue(goal.accepts(nearest));
        assertFalse(goal.accepts(ex.player));
        assertFalse(goal.accepts(ex.army.get(1)));
    }

    @Test
    void aggressionNeedsStateEnemyArmyOrLivingTargetAndStaysWithinRange() {
        ServerPlayer p = Example.startServer();
        CommanderEntity l = leader(p, 0, 10);
        List<RecruitEntity> units = List.of(unit(p, l, RecruitEntity::new, 2, 10), unit(p, l, RecruitEntity::new, 4, 10));
        // The zombie at x 150 is alive but far away; the one at 160 is given zero health, so
        // targeting it must not start any aggression.
        Zombie far = Example.spawn(level(p), Zombie::new, 150, 10);
        Zombie corpse = Example.spawn(level(p), Zombie::new, 160, 10);
        corpse.setHealth(0);
        l.m_6710_(corpse);
        tick(p, 40);
        // No unit may change state or gain a second goal while the leader's only target is dead.
        assertEquals(0, count(units, u -> u.getState() != 0 || u.f_21346_.getGoals().size() != 1));

        // Targeting the player still sets both units to state 2 and adds the goal, but the units
        // get no target of their own.
        l.m_6710_(p);
        tick(p, 40);
        assertSame(p, l.m_5448_());
        assertEquals(2, count(units, u -> u.getState() == 2 && u.m_5448_() == null && u.f_21346_.getGoals().size() == 2));
        // A living zombie 150 blocks from the leader is kept as the leader's target and passed on
        // to both units.
        l.m_6710_(far);
        tick(p, 40);
        assertSame(far, l.m_5448_());
        assertEquals(2, count(units, u -> u.m_5448_() == far));

        // With no target but an enemy army set, the leader must choose a target itself. The zombie
        // at x 20 is 20 blocks away, the one at 30 is 30 and the far one 150, so it picks the one
        // at 20.
        l.m_6710_(null);
        l.enemyArmy = new NPCArmy();
        Example.spawn(level(p), Zombie::new, 30, 10);
        Zombie near = Example.spawn(level(p), Zombie::new, 20, 10);
        tick(p, 40);
        assertSame(near, l.m_5448_());
        assertEquals(2, count(units, u -> u.m_5448_() == near));
    }

    @Test
    void siegeCommandForcesAggressionAndDisableResetsIt() {
        Example ex = new Example();
        // The command returns 1 and must make the leader target the zombie at x -10 and put all
        // eight units into state 2 against it.
        assertEquals(1, ex.server.runCommand(ex.player, "/siege command 20 64 20"));
        Zombie target = (Zombie) ex.leader.m_5448_();
        assertEquals(-10, target.m_20185_());
        assertEquals(8, count(ex.army, u -> u.getState() == 2 && u.m_5448_() == target && u.f_21346_.getGoals().size() == 2));

        // Disabling resets the leader's state and target, and cuts each unit back to one goal.
        // That goal must still accept the zombie, so the units' own goal survives.
        AggressiveBehaviorEnhancer.disableAggressiveBehavior(ex.leader);
        assertEquals(0, ex.leader.getState());
        assertNull(ex.leader.m_5448_());
        assertEquals(8, count(ex.army, u -> u.getState() == 0 && u.m_5448_() == null && u.f_21346_.getGoals().size() == 1
                && ((NearestAttackableTargetGoal<?>) u.f_21346_.getGoals().get(0).goal()).accepts(target)));

        // Forcing again restores the same target at once, without ticking the server.
        AggressiveBehaviorEnhancer.forceAggressiveBehavior(ex.leader);
        assertSame(target, ex.leader.m_5448_());
        assertEquals(8, count(ex.army, u -> u.getState() == 2 && u.m_5448_() == target));
    }

    @Test
    void rangeEnhancerRestoresGravityCapsCooldownAndGivesIdleUnitsTheLeaderState() {
        ServerPlayer p = Example.startServer();
        CommanderEntity l = leader(p, 0, 10);
        RecruitEntity idle = unit(p, l, RecruitEntity::new, 2, 10), moving = unit(p, l, RecruitEntity::new, 4, 10),
                fighting = unit(p, l, RecruitEntity::new, 6, 10), guard = unit(p, l, RecruitEntity::new, 8, 10);
        // The first pass runs before the changes below, so the second pass sees them as changes to
        // units already known to the enhancer.
        tick(p, 40);
        // With its protect target moved to the player, guard must be left alone: it keeps its
        // m_20242_ setting and state 0.
        guard.setProtectUUID(Optional.of(p.m_20148_()));
        List.of(idle, moving, fighting, guard).forEach(u -> u.m_20242_(true));
        // moving gets a path and fighting gets a target, so only idle should copy the leader's
        // state 1.
        moving.m_21573_().m_26519_(50, 64, 50, 1.0);
        fighting.m_6710_(Example.spawn(level(p), Zombie::new, 0, 200));
        l.setState(1);
        // A cooldown of 500 must be brought down to at most 200 within the two passes.
        l.commandCooldown = 500;
        tick(p, 40);

        assertTrue(l.commandCooldown <= 200);
        assertFalse(idle.isNoGravity() || moving.isNoGravity() || fighting.isNoGravity());
        assertTrue(guard.isNoGravity());
        assertEquals(List.of(1, 0, 0, 0), List.of(idle.getState(), moving.getState(), fighting.getState(), guard.getState()));
    }

    @Test
    void rangeAndFollowPassesTake25LeadersAndRotate() {
        ServerPlayer p = Example.startServer();
        List<RecruitEntity> units = new ArrayList<>();
        // Builds thirty leaders, each with one unit. The units start listening, so the follow pass
        // has to turn listen off.
        for (int i = 0; i < 30; i++) {
            RecruitEntity u = unit(p, leader(p, i * 3, 20), RecruitEntity::new, i * 3, 22);
            u.setListen(true);
            u.m_20242_(true);
            units.add(u);
        }
        // After one second only 25 units are restored and after the next all 30, so a pass handles
        // at most 25 leaders and the next picks up the rest.
        tick(p, 20);
        assertEquals(25, count(units, u -> !u.isNoGravity()));
        tick(p, 20);
        assertEquals(30, count(units, u -> !u.isNoGravity()));
        // Listen lags behind: 25 units stop listening by tick 40 and all 30 by tick 80.
        assertEquals(25, count(units, u -> !u.getListen()));
        tick(p, 40);
        assertEquals(30, count(units, u -> !u.getListen()));
    }

    @Test
    void followSyncFixesAssignmentThenSyncsEachKind() {
        ServerPlayer p = Example.startServer();
        List<Function<Level, ? extends AbstractRecruitEntity>> kinds =
                List.of(RecruitEntity::new, BowmanEntity::new, RecruitShieldmanEntity::new, HorsemanEntity::new);
        List<CommanderEntity> leaders = new ArrayList<>();
        List<AbstractRecruitEntity> units = new ArrayList<>();
        // Builds four leaders 30 blocks apart, each with one unit of a different kind 20 blocks
        // away. Only the first unit already protects its leader, and none is set to stop
        // listening.
        for (int i = 0; i < 4; i++) {
            CommanderEntity l = leader(p, i * 30, 0);
            l.setState(1);
            l.setShouldFollow(true);
            l.setFollowState(2);
            AbstractRecruitEntity u = Example.recruit(p, kinds.get(i), 0, i * 30, 20);
            u.m_21561_(true);
            if (i == 0) u.setProtectUUID(Optional.of(l.m_20148_()));
            l.army.getAllRecruitUnits().add(u);
            leaders.add(l);
            units.add(u);
        }
        // The first pass must complete the assignment (protect target set, listen off) and copy
        // state 1, without giving any unit a path yet.
        tick(p, 40);
        for (int i = 0; i < 4; i++) {
            AbstractRecruitEntity u = units.get(i);
            assertEquals(leaders.get(i).m_20148_(), u.getProtectUUID());
            assertFalse(u.getListen());
            assertEquals(1, u.getState());
            assertNull(u.m_21573_().getTarget());
            // Each leader then moves 3 blocks along x, which is more than the movement needed to
            // trigger the next pass.
            leaders.get(i).setPos(i * 30 + 3, Level.GROUND_Y, 0);
        }
        // Leader 0 jumps 200 blocks; its unit is expected at that same spot afterwards, while unit
        // 1 stays at 30, 20.
        leaders.get(0).setPos(0, Level.GROUND_Y, 200);
        tick(p, 40);

        for (int i = 0; i < 4; i++) {
            AbstractRecruitEntity u = units.get(i);
            assertTrue(u.getShouldFollow());
            assertEquals(2, u.getFollowState());
            assertEquals(leaders.get(i).m_20182_(), u.m_21573_().getTarget());
            // The horseman at index 3 must move at 1.3 and the others at 1.1.
            assertEquals(i == 3 ? 1.3 : 1.1, u.m_21573_().getSpeed());
        }
        assertEquals(new Vec3(0, Level.GROUND_Y, 200), units.get(0).m_20182_());
        assertEquals(new Vec3(30, Level.GROUND_Y, 20), units.get(1).m_20182_());
        assertEquals(List.of(true, false, false, true), units.stream().map(AbstractRecruitEntity::m_5912_).toList());
    }

    @Test
    void followSyncWaitsForTwoBlocksOfMovementUnlessForced() {
        ServerPlayer p = Example.startServer();
        CommanderEntity l = leader(p, 0, 10);
        RecruitEntity u = unit(p, l, RecruitEntity::new, 2, 10);
        tick(p, 40);
        // A move to x 1 leaves the unit at state 0; the later move to x 2, two blocks from the
        // start, passes state 1 on.
        l.setState(1);
        l.setPos(1, Level.GROUND_Y, 10);
        tick(p, 40);
        assertEquals(0, u.getState());
        l.setPos(2, Level.GROUND_Y, 10);
        tick(p, 40);
        assertEquals(1, u.getState());

        l.setState(3);
        // A forced sync skips the movement rule and copies state 3 at once.
        CommanderFollowSynchronizer.forceSynchronizeCommander(l);
        assertEquals(3, u.getState());

        // Forcing a leader not seen before must raise the tracked count in the statistics text by
        // one.
        int before = tracked();
        CommanderFollowSynchronizer.forceSynchronizeCommander(leader(p, 50, 50));
        assertEquals(before + 1, tracked());
    }

    @Test
    void followSyncReachesEveryUnitOfASmallArmyEachPass() {
        ServerPlayer p = Example.startServer();
        CommanderEntity l = leader(p, 0, 10);
        List<RecruitEntity> units = List.of(unit(p, l, RecruitEntity::new, 2, 10),
                unit(p, l, RecruitEntity::new, 4, 10), unit(p, l, RecruitEntity::new, 6, 10));
        // Each forced pass must reach all three units, for states 1, 2 and 3 in turn.
        for (int state = 1; state <= 3; state++) {
            l.setState(state);
            CommanderFollowSynchronizer.forceSynchronizeCommander(l);
            assertEquals(3, count(units, u -> u.getState() == l.getState()));
        }
    }

    @Test
    void followSyncBatchesRunPerLeaderAndCoverAStandingArmy() {
        ServerPlayer p = Example.startServer();
        List<CommanderEntity> leaders = List.of(leader(p, 0, 10), leader(p, 0, 60), leader(p, 0, 110));
        List<List<RecruitEntity>> armies = new ArrayList<>();
        for (CommanderEntity l : leaders) {
            List<RecruitEntity> units = new ArrayList<>();
            // Builds armies of 50, 50 and 30 listening units for leaders 50 blocks apart along z.
            for (int i = 0; i < (armies.size() < 2 ? 50 : 30); i++) units.add(unit(p, l, RecruitEntity::new, i, l.m_20189_() + 2));
            units.forEach(u -> u.setListen(true));
            armies.add(units);
        }
        tick(p, 40);
        // Only the first two leaders move, yet all three armies must end with every unit no longer
        // listening.
        leaders.get(0).setPos(3, Level.GROUND_Y, 10);
        leaders.get(1).setPos(3, Level.GROUND_Y, 60);
        tick(p, 40);
        assertEquals(List.of(50L, 50L, 30L), armies.stream().map(units -> count(units, u -> !u.getListen())).toList());
    }

    /**
     * Reads the tracked count from the statistics text, and the regex assert fails first if the
     * format changes. For example, "Commanders tracked: 3, Failed syncs: 0, Cache size: 3" gives
     * 3.
     */
    private static int tracked() {
        String stats = CommanderFollowSynchronizer.getSyncStatistics();
        assertTrue(stats.matches("Commanders tracked: \\d+, Failed syncs: \\d+, Cache size: \\d+"), stats);
        return Integer.parseInt(stats.replaceAll("Commanders tracked: (\\d+),.*", "$1"));
    }
}
