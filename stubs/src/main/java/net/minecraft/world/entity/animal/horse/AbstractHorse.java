// Stand-in for Minecraft's AbstractHorse (a stand-in, not the real class).
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Mob {
    protected AbstractHorse(Level level) {
        super(level);
    }
}
