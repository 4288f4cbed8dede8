// Stand-in for Minecraft's PathNavigation (a stand-in, not the real class): records the move
// target and speed; it is done while it has none.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private Vec3 target;
    private double speed;

    public boolean m_26519_(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speed = speed;
        return true;
    }

    public boolean m_26571_() {
        return target == null;
    }

    /** Host helper: the recorded move target, or null. */
    public Vec3 getTarget() {
        return target;
    }

    /** Host helper: the recorded speed. */
    public double getSpeed() {
        return speed;
    }

    /** Host helper: ends the move. */
    public void stop() {
        target = null;
    }
}
