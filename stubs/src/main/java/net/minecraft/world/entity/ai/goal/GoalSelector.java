// Stand-in for Minecraft's GoalSelector (a stand-in, not the real class): keeps prioritised goals.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class GoalSelector {
    /** One goal with its priority. */
    public record Entry(int priority, Goal goal) {}

    private final List<Entry> goals = new ArrayList<>();

    public void m_25352_(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
    }

    public void m_262460_(Predicate<Goal> filter) {
        goals.removeIf(entry -> filter.test(entry.goal()));
    }

    /** Host helper. */
    public List<Entry> getGoals() {
        return goals;
    }
}
