// Stand-in for the Recruits mod's commander (a stand-in, not the real class): the leader the host
// spawns.
package com.talhanation.recruits.entities;

import net.minecraft.world.level.Level;

public class CommanderEntity extends AbstractLeaderEntity {
    public CommanderEntity(Level level) {
        super(level);
    }
}
