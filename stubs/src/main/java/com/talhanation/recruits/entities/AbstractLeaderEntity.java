// Stand-in for the Recruits mod's AbstractLeaderEntity (a stand-in, not the real class): a recruit
// that leads an army. It makes its NPCArmy when created and counts its command cooldown down each
// tick.
package com.talhanation.recruits.entities;

import java.util.ArrayList;
import java.util.List;

import com.talhanation.recruits.util.NPCArmy;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractLeaderEntity extends AbstractRecruitEntity {
    public NPCArmy army = new NPCArmy();
    public NPCArmy enemyArmy;
    public int commandCooldown;
    public List<BlockPos> WAYPOINTS = new ArrayList<>();
    public List<ItemStack> WAYPOINT_ITEMS = new ArrayList<>();

    protected AbstractLeaderEntity(Level level) {
        super(level);
    }

    public int getArmySize() {
        return army.getAllRecruitUnits().size();
    }

    @Override
    public void tick() {
        super.tick();
        if (commandCooldown > 0) {
            commandCooldown--;
        }
    }
}
