// Stand-in for the Recruits mod's RecruitEvents (a stand-in, not the real class): who may attack
// whom.
package com.talhanation.recruits;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.entity.LivingEntity;

public class RecruitEvents {

    /** Refuses a dead target, the attacker itself, its owner and recruits of the same owner. */
    public static boolean canAttack(LivingEntity attacker, LivingEntity target) {
        if (target == null || !target.m_6084_() || target == attacker) return false;
        if (attacker instanceof AbstractRecruitEntity recruit && recruit.getOwnerUUID() != null) {
            UUID owner = recruit.getOwnerUUID();
            if (owner.equals(target.m_20148_())) return false;
            return !(target instanceof AbstractRecruitEntity other && owner.equals(other.getOwnerUUID()));
        }
        return true;
    }
}
