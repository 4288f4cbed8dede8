/*
 * Drives a commander's recruits through three formation states and re-issues their positions on
 * every tick. tick checks the commander and army, then calls detectEnemyCommander: finding a
 * hostile leader switches to SIEGE, and losing it switches SIEGE to COMBAT. applyFormation then
 * dispatches on the state. MARCH and COMBAT hand off to FormationUtils when the owner is a
 * ServerPlayer and otherwise use local line or square fallbacks, while SIEGE sorts recruits into
 * ranks by their gear. Every local placement goes through setRecruitFormationPosition, and a
 * non-null targetPosition replaces the commander's position as both formation center and forward
 * source.
 */
package com.ixremex.recruitsaddon.siege;

import com.talhanation.recruits.entities.AbstractLeaderEntity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.util.FormationUtils;
import com.talhanation.recruits.util.NPCArmy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.phys.Vec3;

public class SiegeFormationManager {
    /**
     * Passed to m_82400_ on the commander's m_20191_ box to bound the search for enemy leaders.
     */
    private static final double ENEMY_DETECTION_RANGE = 50.0;
    /**
     * Gap between neighbours in the front-line and fallback rows; bowmen use 1.5 times this,
     * giving 3.75.
     */
    private static final double SIEGE_FORMATION_SPACING = 2.5;

    public enum FormationState {
        MARCH,
        COMBAT,
        SIEGE
    }

    private final AbstractLeaderEntity commander;
    /**
     * Starts at MARCH; besides tick's transitions, a caught exception while placing units resets
     * it to MARCH.
     */
    private FormationState currentState = FormationState.MARCH;
    private Vec3 targetPosition;
    /**
     * Set on each entry into SIEGE and left in place when the enemy is lost.
     */
    private LivingEntity enemyCommander;

    public SiegeFormationManager(AbstractLeaderEntity commander) {
        this.commander = commander;
    }

    public void tick() {
        // If any guard fails, the whole tick is skipped, so the state and earlier orders stay as
        // they were.
        if (commander == null || commander.army == null || !commander.m_6084_()) {
            return;
        }

        List<AbstractRecruitEntity> allUnits = commander.army.getAllRecruitUnits();
        if (allUnits == null || allUnits.isEmpty()) {
            return;
        }

        LivingEntity detectedEnemy = detectEnemyCommander();

        // Only MARCH or COMBAT can enter SIEGE, so the owner message goes out once per entry
        // rather than every tick. Leaving COMBAT takes a detection, setFormationState or an
        // exception.
        if (detectedEnemy != null && currentState != FormationState.SIEGE) {
            transitionToSiege(detectedEnemy);
        } else if (detectedEnemy == null && currentState == FormationState.SIEGE) {
            currentState = FormationState.COMBAT;
        }

        try {
            applyFormation();
        } catch (Exception e) {
            // Any failure while placing units falls back to MARCH, so the next tick takes the
            // march path.
            currentState = FormationState.MARCH;
        }
    }

    private LivingEntity detectEnemyCommander() {
        try {
            if (commander.m_9236_() == null) return null;

            Vec3 commanderPos = commander.m_20182_();
            if (commanderPos == null) return null;

            List<LivingEntity> nearbyEntities = commander.m_9236_().m_6443_(LivingEntity.class,
                    commander.m_20191_().m_82400_(ENEMY_DETECTION_RANGE),
                    entity -> entity != null && entity instanceof AbstractLeaderEntity &&
                            !entity.equals(commander) &&
                            entity.m_6084_() &&
                            isHostile(entity));

            // Takes the first match in the order m_6443_ returns; any exception during the search
            // counts as no enemy.
            return nearbyEntities.isEmpty() ? null : nearbyEntities.get(0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An AbstractRecruitEntity counts as hostile when its getOwner() result is a different
     * reference from the commander's, so two leaders with no owner are friendly; every other
     * candidate counts as hostile.
     */
    private boolean isHostile(LivingEntity entity) {
        if (entity instanceof AbstractRecruitEntity recruit) {
            return recruit.getOwner() != commander.getOwner();
        }
        return true;
    }

    private void transitionToSiege(LivingEntity enemy) {
        this.enemyCommander = enemy;
        this.currentState = FormationState.SIEGE;

        // Without an owner the state still changes, but nobody is told.
        if (commander.getOwner() != null) {
            commander.getOwner().m_213846_(
                    Component.m_237113_(commander.m_7755_().getString() +
                            ": Enemy commander detected! Forming siege formation.")
            );
        }
    }

    private void applyFormation() {
        NPCArmy army = commander.army;
        if (army == null) return;

        List<AbstractRecruitEntity> allRecruits = army.getAllRecruitUnits();
        if (allRecruits == null || allRecruits.isEmpty()) return;

        Vec3 commanderPos = commander.m_20182_();
        if (commanderPos == null) return;

        // A set target moves the whole formation there instead of around the commander.
        Vec3 formationCenter = (targetPosition != null) ? targetPosition : commanderPos;

        switch (currentState) {
            case MARCH -> applyMarchFormation(allRecruits, formationCenter);
            case COMBAT -> applyCombatFormation(allRecruits, formationCenter);
            case SIEGE -> applySiegeFormation(allRecruits, formationCenter);
        }
    }

    private void applyMarchFormation(List<AbstractRecruitEntity> recruits, Vec3 targetPos) {
        // FormationUtils takes a ServerPlayer, so commanders owned by anything else use the local
        // fallback.
        if (commander.getOwner() instanceof ServerPlayer player) {
            FormationUtils.movementFormation(player, recruits, targetPos);
        } else {
            applyLineFormationFallback(recruits, targetPos);
        }
    }

    private void applyCombatFormation(List<AbstractRecruitEntity> recruits, Vec3 targetPos) {
        if (commander.getOwner() instanceof ServerPlayer player) {
            FormationUtils.squareFormation(player, recruits, targetPos);
        } else {
            applySquareFormationFallback(recruits, targetPos);
        }
    }

    private void applySiegeFormation(List<AbstractRecruitEntity> recruits, Vec3 targetPos) {
        List<AbstractRecruitEntity> frontLine = new ArrayList<>();
        List<AbstractRecruitEntity> bowmen = new ArrayList<>();
        List<AbstractRecruitEntity> shieldmen = new ArrayList<>();
        List<AbstractRecruitEntity> cavalry = new ArrayList<>();

        // A mounted recruit is a bowman if the item from m_21205_ is a bow or crossbow, otherwise
        // cavalry. On foot, a bow wins over a shield from m_21206_, and anything else joins the
        // front line.
        for (AbstractRecruitEntity recruit : recruits) {
            if (recruit.m_20202_() instanceof AbstractHorse) {
                if (recruit.m_21205_().m_41720_() instanceof BowItem ||
                        recruit.m_21205_().m_41720_() instanceof CrossbowItem) {
                    bowmen.add(recruit);
                } else {
                    cavalry.add(recruit);
                }
            } else if (recruit.m_21205_().m_41720_() instanceof BowItem ||
                    recruit.m_21205_().m_41720_() instanceof CrossbowItem) {
                bowmen.add(recruit);
            } else if (recruit.m_21206_().m_41720_() instanceof ShieldItem) {
                shieldmen.add(recruit);
            } else {
                frontLine.add(recruit);
            }
        }


        Vec3 forward = getForwardDirection();
        // Horizontal perpendicular to the forward direction, of unit length
        Vec3 left = new Vec3(-forward.f_82481_, 0, forward.f_82479_).m_82541_();


        // Ranks sit at fixed depths along forward from the center; shieldmen stand 2.0 ahead with
        // a wider 3.0 gap.
        if (!shieldmen.isEmpty()) {
            positionUnitsInLine(shieldmen, targetPos, forward, left, 2.0, 3.0);
        }

        if (!frontLine.isEmpty()) {
            // With a shield rank present, the front line steps back to -2 so the two rows do not
            // overlap.
            double frontDepth = shieldmen.isEmpty() ? 0.0 : -2.0;
            positionUnitsInLine(frontLine, targetPos, forward, left, frontDepth, SIEGE_FORMATION_SPACING);
        }

        if (!bowmen.isEmpty()) {
            // Bowmen stand at -6 behind a front line, or at -4 without one; the shield rank does
            // not change this.
            double bowDepth = -4.0 - (frontLine.isEmpty() ? 0.0 : 2.0);
            positionUnitsInLine(bowmen, targetPos, forward, left, bowDepth, SIEGE_FORMATION_SPACING * 1.5);
        }

        if (!cavalry.isEmpty()) {
            positionCavalryFlanks(cavalry, targetPos, forward, left);
        }
    }


    /**
     * Spreads units sideways, centered on the point at the given depth. With 3 units, centerOffset
     * is 1, so the offsets are -2.5, 0 and 2.5 at spacing 2.5.
     */
    private void positionUnitsInLine(List<AbstractRecruitEntity> units, Vec3 center, Vec3 forward, Vec3 left,
                                     double depth, double spacing) {
        for (int i = 0; i < units.size(); i++) {
            AbstractRecruitEntity recruit = units.get(i);
            // A skipped unit still keeps its slot, because i and the list size count it, so a gap
            // is left in the row.
            if (recruit == null || !recruit.m_6084_()) continue;

            double centerOffset = (units.size() - 1) / 2.0;
            Vec3 basePos = center.m_82549_(forward.m_82490_(depth));
            Vec3 offset = left.m_82490_((i - centerOffset) * spacing);
            Vec3 targetPos = basePos.m_82549_(offset);

            setRecruitFormationPosition(recruit, targetPos, i);
        }
    }

    private void positionCavalryFlanks(List<AbstractRecruitEntity> cavalry, Vec3 center, Vec3 forward, Vec3 left) {
        for (int i = 0; i < cavalry.size(); i++) {
            AbstractRecruitEntity recruit = cavalry.get(i);
            if (recruit == null || !recruit.m_6084_()) continue;

            // Alternate riders between the left and right flank
            double flankMultiplier = (i % 2 == 0) ? 8.0 : -8.0;

            // Riders stand level with the center; every even-index rider gets the same +8 point,
            // and every odd-index rider the same -8 point.
            Vec3 flankPos = center.m_82549_(left.m_82490_(flankMultiplier));
            setRecruitFormationPosition(recruit, flankPos, i);
        }
    }

    /**
     * formationIndex is the position within the recruit's own rank list, so the same index recurs
     * across ranks.
     */
    private void setRecruitFormationPosition(AbstractRecruitEntity recruit, Vec3 targetPos, int formationIndex) {
        try {
            // Coordinates are floored to the block holding the point, so -3.7 becomes -4.
            BlockPos blockPos = FormationUtils.getPositionOrSurface(
                    recruit.m_20193_(),
                    new BlockPos((int)Math.floor(targetPos.f_82479_), (int)Math.floor(targetPos.f_82480_), (int)Math.floor(targetPos.f_82481_))
            );

            // The hold position comes from the block that getPositionOrSurface returns, not from
            // the exact target point.
            recruit.setHoldPos(new Vec3(blockPos.m_123341_(), blockPos.m_123342_(), blockPos.m_123343_()));
            recruit.formationPos = formationIndex;
            recruit.isInFormation = true;
            // A successful placement pairs the hold position with follow state 3; the catch branch
            // instead pairs a move order with follow state 0.
            recruit.setFollowState(3);
        } catch (Exception e) {
            // Fall back to a plain move order
            recruit.setMovePos(new BlockPos((int)Math.floor(targetPos.f_82479_), (int)Math.floor(targetPos.f_82480_), (int)Math.floor(targetPos.f_82481_)));
            recruit.setShouldMovePos(true);
            recruit.setFollowState(0);
        }
    }

    private void applyLineFormationFallback(List<AbstractRecruitEntity> recruits, Vec3 targetPos) {
        Vec3 forward = getForwardDirection();
        Vec3 left = new Vec3(-forward.f_82481_, 0, forward.f_82479_).m_82541_();
        positionUnitsInLine(recruits, targetPos, forward, left, 0.0, SIEGE_FORMATION_SPACING);
    }

    private void applySquareFormationFallback(List<AbstractRecruitEntity> recruits, Vec3 targetPos) {
        // Grid width is the ceiling of the square root. With 5 recruits, side is 3, so rows are 0
        // and 1 and column offsets are (col - 1.5) * 2.5 = -3.75, -1.25 and 1.25.
        int side = (int)Math.ceil(Math.sqrt(recruits.size()));
        for (int i = 0; i < recruits.size(); i++) {
            AbstractRecruitEntity recruit = recruits.get(i);
            if (recruit == null || !recruit.m_6084_()) continue;

            int row = i / side;
            int col = i % side;

            Vec3 pos = targetPos.m_82520_(
                    (col - side/2.0) * SIEGE_FORMATION_SPACING,
                    0,
                    (row - side/2.0) * SIEGE_FORMATION_SPACING
            );

            setRecruitFormationPosition(recruit, pos, i);
        }
    }

    /**
     * Forward points from the commander toward targetPosition when one is set; otherwise it comes
     * from the commander's yaw.
     */
    private Vec3 getForwardDirection() {
        if (targetPosition != null) {
            return targetPosition.m_82546_(commander.m_20182_()).m_82541_();
        }
        float yaw = commander.m_146908_();
        // Yaw 0 gives (0, 0, 1), and yaw 90 gives (-1, 0, 0).
        return new Vec3(-Math.sin(Math.toRadians(yaw)), 0, Math.cos(Math.toRadians(yaw)));
    }

    public FormationState getCurrentState() { return currentState; }
    /**
     * Sets the state directly, with no owner message and no change to enemyCommander.
     */
    public void setFormationState(FormationState state) { this.currentState = state; }
    public void setTargetPosition(Vec3 targetPosition) { this.targetPosition = targetPosition; }
    public Vec3 getTargetPosition() { return targetPosition; }
}
