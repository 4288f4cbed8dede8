// Stand-in for the Recruits mod's FormationUtils (a stand-in, not the real class): the ground
// surface, and a computed place per recruit, set as its hold position.
package com.talhanation.recruits.util;

import java.util.List;
import java.util.function.IntFunction;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class FormationUtils {
    private static final double SPACING = 2.5;

    public static BlockPos getPositionOrSurface(Level level, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), Level.GROUND_Y, pos.m_123343_());
    }

    /** Rows of five across the target, each next row further back along z. */
    public static void movementFormation(ServerPlayer player, List<AbstractRecruitEntity> recruits, Vec3 target) {
        place(player, recruits, target, i -> new Vec3((i % 5 - 2) * SPACING, 0, -(i / 5) * SPACING));
    }

    /** A square grid centred on the target. */
    public static void squareFormation(ServerPlayer player, List<AbstractRecruitEntity> recruits, Vec3 target) {
        int side = (int) Math.ceil(Math.sqrt(recruits.size()));
        double centre = (side - 1) / 2.0;
        place(player, recruits, target, i -> new Vec3((i % side - centre) * SPACING, 0, (i / side - centre) * SPACING));
    }

    private static void place(ServerPlayer player, List<AbstractRecruitEntity> recruits, Vec3 target, IntFunction<Vec3> offset) {
        for (int i = 0; i < recruits.size(); i++) {
            Vec3 place = target.m_82549_(offset.apply(i));
            BlockPos surface = getPositionOrSurface(player.m_9236_(), BlockPos.containing(place));
            recruits.get(i).setHoldPos(new Vec3(place.f_82479_, surface.m_123342_(), place.f_82481_));
        }
    }
}
