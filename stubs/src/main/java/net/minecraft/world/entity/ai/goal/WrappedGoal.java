// Stand-in for Minecraft's WrappedGoal (a stand-in, not the real class): one goal of a selector with
// its priority.
package net.minecraft.world.entity.ai.goal;

public record WrappedGoal(int priority, Goal goal) {
    public Goal m_26015_() {
        return goal;
    }
}
