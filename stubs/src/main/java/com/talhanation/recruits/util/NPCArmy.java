// Stand-in for the Recruits mod's NPCArmy (a stand-in, not the real class): a leader's mutable
// unit list.
package com.talhanation.recruits.util;

import java.util.ArrayList;
import java.util.List;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.phys.Vec3;

public class NPCArmy {
    private final List<AbstractRecruitEntity> units = new ArrayList<>();

    public List<AbstractRecruitEntity> getAllRecruitUnits() {
        return units;
    }

    /** The mean position of the living units, or null when none lives. */
    public Vec3 getPosition() {
        List<AbstractRecruitEntity> living = units.stream().filter(AbstractRecruitEntity::m_6084_).toList();
        if (living.isEmpty()) return null;
        Vec3 sum = living.stream().map(AbstractRecruitEntity::m_20182_).reduce(Vec3.ZERO, Vec3::m_82549_);
        return sum.m_82490_(1.0 / living.size());
    }
}
