// Stand-in for the Recruits mod's HorsemanEntity (a stand-in, not the real class): rides a horse
// and holds a sword.
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class HorsemanEntity extends AbstractRecruitEntity {
    public HorsemanEntity(Level level) {
        super(level);
        setItems(new ItemStack(Items.SWORD), ItemStack.EMPTY);
        startRiding(new Horse(level));
    }
}
