// Stand-in for Minecraft's Zombie (a stand-in, not the real class): a monster the host spawns.
package net.minecraft.world.entity.monster;

import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(Level level) {
        super(level);
    }
}
