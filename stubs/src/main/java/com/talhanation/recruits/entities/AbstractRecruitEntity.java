// Stand-in for the Recruits mod's AbstractRecruitEntity (a stand-in, not the real class): the
// state of a recruit the mod reads and sets (state, follow state, should-follow, listen, protect
// UUID, owner UUID, group, move pos, hold pos, speed and formation slot), and its own target goal
// against monsters.
package com.talhanation.recruits.entities;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractRecruitEntity extends Mob {
    public float moveSpeed = 1.0F;
    public int formationPos = -1;
    public boolean isInFormation;

    private int state;
    private int followState;
    private boolean shouldFollow;
    private boolean listen = true;
    private UUID protectUUID;
    private UUID ownerUUID;
    private int group;
    private BlockPos movePos;
    private boolean shouldMovePos;
    private Vec3 holdPos;

    protected AbstractRecruitEntity(Level level) {
        super(level);
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Monster.class, 10, true, false, null));
    }

    public int getState() { return state; }
    public void setState(int state) { this.state = state; }

    public int getFollowState() { return followState; }
    public void setFollowState(int followState) { this.followState = followState; }

    public boolean getShouldFollow() { return shouldFollow; }
    public void setShouldFollow(boolean shouldFollow) { this.shouldFollow = shouldFollow; }

    public boolean getListen() { return listen; }
    public void setListen(boolean listen) { this.listen = listen; }

    public UUID getProtectUUID() { return protectUUID; }
    public void setProtectUUID(Optional<UUID> protectUUID) { this.protectUUID = protectUUID.orElse(null); }

    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID ownerUUID) { this.ownerUUID = ownerUUID; }

    public int getGroup() { return group; }
    public void setGroup(int group) { this.group = group; }

    public BlockPos getMovePos() { return movePos; }
    public void setMovePos(BlockPos movePos) { this.movePos = movePos; }

    public boolean getShouldMovePos() { return shouldMovePos; }
    public void setShouldMovePos(boolean shouldMovePos) { this.shouldMovePos = shouldMovePos; }

    public Vec3 getHoldPos() { return holdPos; }
    public void setHoldPos(Vec3 holdPos) { this.holdPos = holdPos; }
    public void clearHoldPos() { this.holdPos = null; }

    /** The owner's player object on this server, or null when it has none or is offline. */
    public Player getOwner() {
        if (ownerUUID == null || !(m_9236_() instanceof ServerLevel level)) return null;
        return level.m_7654_().m_6846_().m_11259_(ownerUUID);
    }
}
