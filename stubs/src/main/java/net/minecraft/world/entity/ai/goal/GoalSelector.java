// Stand-in for Minecraft's GoalSelector (a stand-in, not the real class): keeps prioritised goals.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();

    public void m_25352_(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
    }

    public void m_262460_(Predicate<Goal> filter) {
        goals.removeIf(entry -> filter.test(entry.goal()));
    }

    public Set<WrappedGoal> m_148105_() {
        return new LinkedHashSet<>(goals);
    }

    /** Host helper. */
    public List<WrappedGoal> getGoals() {
        return goals;
    }
}
