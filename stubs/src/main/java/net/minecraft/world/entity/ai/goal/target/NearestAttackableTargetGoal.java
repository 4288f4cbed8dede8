// Stand-in for Minecraft's NearestAttackableTargetGoal (a stand-in, not the real class): keeps
// what it targets and the predicate that filters targets (none when null).
package net.minecraft.world.entity.ai.goal.target;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    private final Mob mob;
    private final Class<T> targetType;
    private final Predicate<LivingEntity> targetFilter;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee,
                                       boolean mustReach, Predicate<LivingEntity> targetFilter) {
        this.mob = mob;
        this.targetType = targetType;
        this.targetFilter = targetFilter;
    }

    /** Host helper: whether this goal would take the entity as a target. */
    public boolean accepts(LivingEntity entity) {
        return targetType.isInstance(entity) && (targetFilter == null || targetFilter.test(entity));
    }
}
