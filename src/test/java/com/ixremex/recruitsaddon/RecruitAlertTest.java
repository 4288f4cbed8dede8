/*
 * Drives recruit alerts end to end: each test builds a scene around Steve's leader at the origin,
 * places named recruits and zombies, then hurts a recruit or advances server ticks and compares
 * the chat lines that appear with the expected alert. Helpers capture only the messages one action
 * produced. Every config change goes through set, which queues the old value so restoreSettings
 * puts it back after the test. The checks cover what raises an alert, which leader answers, how
 * many and which units are sent, and how each setting shifts that.
 */
package com.ixremex.recruitsaddon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixremex.recruitsaddon.config.RecruitAlertConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.CommanderEntity;
import com.talhanation.recruits.entities.RecruitEntity;

import example.Example;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RecruitAlertTest {
    /**
     * Undo actions for config values changed by set, kept in the order the changes were made.
     */
    private final List<Runnable> restore = new ArrayList<>();
    private ServerPlayer steve;
    private ServerLevel level;

    @AfterEach
    void restoreSettings() {
        // Reversed so the oldest saved value is written last: setting MAX_REINFORCEMENT_SIZE to 5
        // and then 12 queues [original, 5], and the reversed run writes 5 and then the original
        // back.
        Collections.reverse(restore);
        restore.forEach(Runnable::run);
    }

    /**
     * The current value is read before the write, so the queued undo holds whatever was in effect
     * just before this change.
     */
    private <T> void set(ForgeConfigSpec.ConfigValue<T> value, T to) {
        T old = value.get();
        restore.add(() -> value.set(old));
        value.set(to);
    }

    /**
     * Starts a fresh server and keeps Steve and the overworld in fields that unit, row and zombies
     * read, so it must run before them; the returned commander stands at x 0, z 0.
     */
    private CommanderEntity scene() {
        steve = Example.startServer();
        level = steve.f_8924_.overworld();
        return Example.recruit(steve, CommanderEntity::new, 0, 0, 0);
    }

    /**
     * The custom name is what the alert line prints after "Alert from".
     */
    private RecruitEntity unit(String name, double x, double z) {
        RecruitEntity unit = Example.recruit(steve, RecruitEntity::new, 1, x, z);
        unit.setCustomName(name);
        return unit;
    }

    /**
     * Places count following units at x 0, 2, 4, … and z 3, each with a hold position, so row(6)
     * spans x 0 to 10; list order is also distance order from the origin leader.
     */
    private List<RecruitEntity> row(int count) {
        List<RecruitEntity> units = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            RecruitEntity unit = unit("Unit", 2 * i, 3);
            unit.setShouldFollow(true);
            unit.setHoldPos(new Vec3(2 * i, 64, 3));
            units.add(unit);
        }
        return units;
    }

    /**
     * Coordinates are read as x,z pairs; only the last zombie spawned is returned, which tests
     * hand to units as an attack target.
     */
    private Zombie zombies(double... xz) {
        Zombie last = null;
        for (int i = 0; i < xz.length; i += 2) {
            last = Example.spawn(level, Zombie::new, xz[i], xz[i + 1]);
        }
        return last;
    }

    /**
     * The list fetched before the action is read again afterwards, so the result is just the lines
     * the action added; this relies on that list growing as messages arrive.
     */
    private List<String> chat(Runnable action) {
        List<String> all = steve.getMessages();
        int before = all.size();
        action.run();
        return new ArrayList<>(all.subList(before, all.size()));
    }

    private List<String> hurt(AbstractRecruitEntity recruit, float amount) {
        return chat(() -> recruit.hurt(amount));
    }

    private List<String> ticks(int count) {
        return chat(() -> {
            for (int i = 0; i < count; i++) steve.f_8924_.tick();
        });
    }

    /**
     * Puts a unit at x 170, away from the row, sets it to 5 health and hits it for 1, so health
     * falls to 4 while the hit itself stays below the damage threshold; callers pass distinct z
     * values to keep these units apart.
     */
    private List<String> critical(String name, double z) {
        RecruitEntity recruit = unit(name, 170, z);
        recruit.setHealth(5);
        return hurt(recruit, 1);
    }

    /**
     * A unit counts as sent when its move position equals the alerter's m_20183_ value and its
     * flag to go there is set.
     */
    private static boolean sentTo(AbstractRecruitEntity unit, AbstractRecruitEntity alerter) {
        return alerter.m_20183_().equals(unit.getMovePos()) && unit.getShouldMovePos();
    }

    private static List<String> line(String who, String what) {
        return List.of("Alert from " + who + ": " + what);
    }

    @Test
    void hurtRecruitCallsItsLeaderOnceAndTheNearestUnitsMoveToIt() {
        CommanderEntity leader = scene();
        List<RecruitEntity> pool = row(6);
        RecruitEntity ward = unit("Ward", 30, 0);

        // 5.9 damage raises nothing and 6 raises Under Attack; the four row units closest to the
        // leader, indices 0 to 3, go to Ward, while 4 and 5, which are nearer to Ward, stay.
        assertEquals(List.of(), hurt(ward, 5.9f));
        assertEquals(line("Ward", "Under Attack - Rapid response force of 4 troops deployed!"), hurt(ward, 6));
        for (int i = 0; i < 6; i++) assertEquals(i < 4, sentTo(pool.get(i), ward), "unit " + i);
        RecruitEntity first = pool.get(0);
        // A sent unit drops following and its hold position and takes state 2 with follow state 0.
        assertTrue(first.getState() == 2 && first.getFollowState() == 0 && !first.getShouldFollow()
                && first.getHoldPos() == null && first.m_5912_());
        // An ordinary Under Attack alert leaves the leader in place.
        assertNull(leader.getMovePos());
        // The same recruit hit again straight away raises no second alert.
        assertEquals(List.of(), hurt(ward, 6));
    }

    @Test
    void criticalHealthBringsEmergencyDeploymentWithTheLeader() {
        CommanderEntity leader = scene();
        List<RecruitEntity> pool = row(9);
        RecruitEntity ward = unit("Ward", 30, 0);
        // At 8 health, 2.9 damage leaves 5.1 and raises nothing, while one more point brings it to
        // 4.1 and triggers the critical alert; neither hit reaches the damage threshold of 6.
        ward.setHealth(8);

        assertEquals(List.of(), hurt(ward, 2.9f));
        assertEquals(line("Ward", "Critical Situation - EMERGENCY! All available forces (8) deploying immediately!"),
                hurt(ward, 1));
        // The emergency sends 8 of the 9 row units, leaving out the last and farthest, and moves
        // the leader itself to Ward.
        for (int i = 0; i < 9; i++) assertEquals(i < 8, sentTo(pool.get(i), ward), "unit " + i);
        assertTrue(sentTo(leader, ward) && leader.getState() == 2 && !leader.getShouldFollow());
    }

    @Test
    void outnumberedCountsMonstersWithinRadiusAgainstAlliesPlusThreshold() {
        scene();
        row(7);
        RecruitEntity ward = unit("Ward", 40, 0);
        RecruitEntity kept = unit("Kept", 100, 0);
        unit("Ally", 104, 0);
        // Near Ward at (40,0) three zombies stand 5 blocks off and one about 15.6 off; near Kept
        // at (100,0) four stand within 10, but Ally is 4 blocks from Kept.
        zombies(45, 0, 40, 5, 35, 0, 51, 11, 110, 0, 100, 5, 100, -5, 95, 0);

        // Hits of 1 stay below the damage threshold, so only the outnumbered rule can fire: Kept
        // with Ally beside it stays silent, and Ward stays silent until one more zombie at (40,-5)
        // tips its count.
        assertEquals(List.of(), hurt(kept, 1));
        assertEquals(List.of(), hurt(ward, 1));
        zombies(40, -5);
        assertEquals(line("Ward", "Outnumbered - Rapid response force of 7 troops deployed!"), hurt(ward, 1));
    }

    @Test
    void periodicCheckReportsAnIsolatedRecruitAndSendsStandardReinforcements() {
        scene();
        List<RecruitEntity> pool = row(5);
        RecruitEntity ward = unit("Ward", 60, 0);
        unit("Lone", 0, 60);
        unit("Guarded", -60, 0);
        unit("Guard", -50, 0);
        // Ward has two zombies and no ally near it, Lone has one zombie, and Guarded has two with
        // Guard 10 blocks away; the periodic check reports only Ward within 70 ticks.
        zombies(62, 0, 60, 2, 0, 62, -62, 0, -60, 2);

        assertEquals(line("Ward", "Enemy Reinforcements - Dispatching 4 reinforcements"), ticks(70));
        // Four of the five row units are dispatched: index 3 goes to Ward, while index 4, farthest
        // from the leader, stays.
        assertTrue(sentTo(pool.get(3), ward) && !sentTo(pool.get(4), ward));
    }

    @Test
    void alertNeedsAnOwnedLeaderWithin200AndReachesItsOwnerOnAnotherClient() {
        steve = Example.startServer();
        level = steve.f_8924_.overworld();
        ServerPlayer alex = steve.f_8924_.addPlayer("Alex", 2, -100, 64, 0);
        Example.spawn(level, CommanderEntity::new, 10, 0);
        Example.recruit(steve, CommanderEntity::new, 0, 250, 0);
        Example.recruit(alex, CommanderEntity::new, 0, -100, 0);
        for (int i = 0; i < 4; i++) Example.recruit(alex, RecruitEntity::new, 1, -100 + 2 * i, 5);
        RecruitEntity scout = Example.recruit(alex, RecruitEntity::new, 1, -100, 12);
        scout.setCustomName("Scout");

        // Ward at the origin has no qualifying leader: the commander at (10,0) was spawned without
        // an owner, Steve's own stands 250 blocks away, and the one at (-100,0) is Alex's.
        assertEquals(List.of(), hurt(unit("Ward", 0, 0), 6));
        scout.hurt(6);
        // Scout's alert reaches Alex, its leader's owner, and Steve receives nothing at all.
        assertEquals(line("Scout", "Under Attack - Rapid response force of 4 troops deployed!"), alex.getMessages());
        assertEquals(List.of(), steve.getMessages());
    }

    @Test
    void protectedLeaderAnswersBeforeTheNearestAndTooFewIsReported() {
        scene();
        CommanderEntity far = Example.recruit(steve, CommanderEntity::new, 0, 180, 0);
        for (int i = 0; i < 3; i++) unit("Unit", 180 + 2 * i, 3);
        RecruitEntity guard = unit("Guard", 0, 4);
        // Guard protects far, and far's three spare units stand about 180 blocks from the origin
        // leader.
        guard.setProtectUUID(Optional.of(far.m_20148_()));

        // Ward, beside the origin leader, is reported as lacking reinforcements.
        assertEquals(line("Ward", "Under Attack - Insufficient reinforcements available!"), hurt(unit("Ward", 10, 0), 6));
        // Guard is answered by far, the leader it protects, even though the origin leader is
        // closer, and far's three nearby units make up the force.
        assertEquals(line("Guard", "Under Attack - Rapid response force of 3 troops deployed!"), hurt(guard, 6));
    }

    @Test
    void monstersWithin20BlocksOfTheAlertRaiseTheThreat() {
        scene();
        row(10);
        RecruitEntity few = unit("Few", 100, 0);
        RecruitEntity many = unit("Many", -100, 0);
        RecruitEntity horde = unit("Horde", 0, 100);
        zombies(118, -4, 118, -2, 118, 0, 118, 2, 124, 0);
        zombies(-118, -4, -118, -2, -118, 0, -118, 2, -118, 4);
        // Within 20 blocks, Few has four zombies, since the one at (124,0) is 24 away; Many has
        // five at about 18; Horde has eight, since the two at x ±9 are √405 ≈ 20.1 away.
        for (int i = 0; i < 10; i++) zombies(2 * i - 9, 118);

        // Four monsters bring 4 troops, five bring 6, and eight turn a plain hit into an emergency
        // with 8.
        assertEquals(line("Few", "Under Attack - Rapid response force of 4 troops deployed!"), hurt(few, 6));
        assertEquals(line("Many", "Under Attack - Rapid response force of 6 troops deployed!"), hurt(many, 6));
        assertEquals(line("Horde", "Under Attack - EMERGENCY! All available forces (8) deploying immediately!"),
                hurt(horde, 6));
    }

    @Test
    void reinforcementsAreAssignedFirstThenNearestAndOnlyFitOnes() {
        CommanderEntity leader = scene();
        RecruitEntity ward = unit("Ward", 170, 0);
        List<RecruitEntity> assigned = new ArrayList<>();
        // Assigned units protect the leader; three of them stand 30 to 50 blocks out, farther than
        // Near and Mid.
        for (double[] at : new double[][] {{30, 0}, {40, 0}, {50, 0}, {2, 2}, {2, -2}}) {
            RecruitEntity unit = unit("Assigned", at[0], at[1]);
            unit.setProtectUUID(Optional.of(leader.m_20148_()));
            assigned.add(unit);
        }
        // Assigned 2 and 4 get zombie targets, assigned 3 drops to 5 health, and alien belongs to
        // a random owner.
        assigned.get(2).m_6710_(zombies(50, 12));
        assigned.get(3).setHealth(5);
        assigned.get(4).m_6710_(zombies(2, -8));
        RecruitEntity near = unit("Near", 3, 0);
        RecruitEntity mid = unit("Mid", 6, 0);
        RecruitEntity alien = Example.spawn(level, RecruitEntity::new, 1, 0);
        alien.setOwnerUUID(UUID.randomUUID());

        // Assigned 0 to 2 are sent despite their distance and Near fills the fourth place;
        // assigned 3 and 4, Mid, alien and the leader stay put.
        assertEquals(line("Ward", "Under Attack - Rapid response force of 4 troops deployed!"), hurt(ward, 6));
        for (AbstractRecruitEntity unit : List.of(assigned.get(0), assigned.get(1), assigned.get(2), near)) {
            assertTrue(sentTo(unit, ward));
        }
        for (AbstractRecruitEntity unit : List.of(assigned.get(3), assigned.get(4), mid, alien, leader)) {
            assertNull(unit.getMovePos());
        }
    }

    @Test
    void alertSettingsChangeWhenAndWhatIsReported() {
        scene();
        unit("Lone", 60, 0);
        zombies(62, 0, 60, 2);
        set(RecruitAlertConfig.SITUATION_CHECK_INTERVAL_SECONDS, 10);
        // Lone with two zombies beside it is a periodic-check case: at a 10 second interval 100
        // ticks pass silently, and at 1 second the report appears within 21 ticks.
        assertEquals(List.of(), ticks(100));
        set(RecruitAlertConfig.SITUATION_CHECK_INTERVAL_SECONDS, 1);
        assertEquals(line("Lone", "Enemy Reinforcements - Insufficient reinforcements available!"), ticks(21));

        // The later alert sites sit at x 160, 40 blocks apart along z.
        RecruitEntity toggled = unit("Toggled", 160, -40);
        set(RecruitAlertConfig.ENABLE_RECRUIT_ALERTS, false);
        // The hit made while alerts are off raises nothing and does not stop the next hit from
        // alerting once they are back on.
        assertEquals(List.of(), hurt(toggled, 6));
        set(RecruitAlertConfig.ENABLE_RECRUIT_ALERTS, true);
        assertEquals(line("Toggled", "Under Attack - Insufficient reinforcements available!"), hurt(toggled, 6));

        set(RecruitAlertConfig.DAMAGE_ALERT_THRESHOLD, 8.0);
        // With the threshold at 8, a hit of 7 is silent; it stays at 8 for the rest of the test,
        // so the later hits of 1 and 2 can alert only through other rules.
        assertEquals(List.of(), hurt(unit("Tough", 160, 0), 7));

        set(RecruitAlertConfig.HEALTH_CRITICAL_THRESHOLD, 0.5);
        RecruitEntity worn = unit("Worn", 160, 40);
        worn.setHealth(12);
        // Health 12 minus 2 leaves 10, which with the critical threshold at 0.5 is enough for a
        // critical alert.
        assertEquals(line("Worn", "Critical Situation - Insufficient reinforcements available!"), hurt(worn, 2));

        set(RecruitAlertConfig.OUTNUMBERED_THRESHOLD, 1);
        zombies(165, 80, 160, 85);
        // Two zombies 5 blocks off and no ally exceed an outnumbered threshold of 1.
        assertEquals(line("Pair", "Outnumbered - Insufficient reinforcements available!"), hurt(unit("Pair", 160, 80), 1));

        set(RecruitAlertConfig.ENEMY_DETECTION_RADIUS, 5.0);
        zombies(168, 120, 152, 120, 160, 128, 160, 112);
        // With a detection radius of 5, four zombies 8 blocks away are not counted.
        assertEquals(List.of(), hurt(unit("Ringed", 160, 120), 1));
    }

    @Test
    void responseSettingsChangeWhoIsSent() {
        CommanderEntity leader = scene();
        row(7);
        unit("Far", 0, 80);

        set(RecruitAlertConfig.ENABLE_EMERGENCY_DEPLOYMENT, false);
        // With emergency deployment off, a critical hit still sends 8 troops, as many as the row
        // and Far together, but leaves the leader behind.
        assertEquals(line("A", "Critical Situation - Rapid response force of 8 troops deployed!"), critical("A", 0));
        assertNull(leader.getMovePos());
        set(RecruitAlertConfig.ENABLE_EMERGENCY_DEPLOYMENT, true);
        assertEquals(line("B", "Critical Situation - EMERGENCY! All available forces (8) deploying immediately!"),
                critical("B", 10));

        set(RecruitAlertConfig.MAX_REINFORCEMENT_SIZE, 5);
        // A cap of 5 trims the emergency force from 8 to 5.
        assertEquals(line("C", "Critical Situation - EMERGENCY! All available forces (5) deploying immediately!"),
                critical("C", 20));
        set(RecruitAlertConfig.MAX_REINFORCEMENT_SIZE, 12);

        set(RecruitAlertConfig.REINFORCEMENT_SEARCH_RADIUS, 50.0);
        // A 50 block search radius cuts the force to 7.
        assertEquals(line("D", "Critical Situation - EMERGENCY! All available forces (7) deploying immediately!"),
                critical("D", 30));
        set(RecruitAlertConfig.REINFORCEMENT_SEARCH_RADIUS, 150.0);

        set(RecruitAlertConfig.MIN_REINFORCEMENT_SIZE, 9);
        // A minimum of 9 is more than the 8 units counted above, so the alert reports too few.
        assertEquals(line("E", "Critical Situation - Insufficient reinforcements available!"), critical("E", 40));
    }
}
