// Stand-in for the Recruits mod's RecruitCommanderUtil (a stand-in, not the real class): orders
// applied to every recruit of a list.
package com.talhanation.recruits.util;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.BlockPos;

public class RecruitCommanderUtil {

    public static void setRecruitsMoveSpeed(List<AbstractRecruitEntity> recruits, float speed) {
        recruits.forEach(recruit -> recruit.moveSpeed = speed);
    }

    public static void setRecruitsMove(List<AbstractRecruitEntity> recruits, BlockPos pos) {
        for (AbstractRecruitEntity recruit : recruits) {
            recruit.setMovePos(pos);
            recruit.setShouldMovePos(true);
        }
    }

    public static void setRecruitsListen(List<AbstractRecruitEntity> recruits, boolean listen) {
        recruits.forEach(recruit -> recruit.setListen(listen));
    }

    /** Follow state 5: protect and follow the entity with that UUID. */
    public static void setRecruitsFollow(List<AbstractRecruitEntity> recruits, UUID uuid) {
        for (AbstractRecruitEntity recruit : recruits) {
            recruit.setProtectUUID(Optional.of(uuid));
            recruit.setShouldFollow(true);
            recruit.setFollowState(5);
        }
    }
}
