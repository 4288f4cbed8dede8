// Stand-in for Minecraft's Horse (a stand-in, not the real class): what horsemen ride.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.level.Level;

public class Horse extends AbstractHorse {
    public Horse(Level level) {
        super(level);
    }
}
