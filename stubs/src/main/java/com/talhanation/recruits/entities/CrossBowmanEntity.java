// Stand-in for the Recruits mod's CrossBowmanEntity (a stand-in, not the real class): holds a
// crossbow.
package com.talhanation.recruits.entities;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class CrossBowmanEntity extends AbstractRecruitEntity {
    public CrossBowmanEntity(Level level) {
        super(level);
        setItems(new ItemStack(Items.CROSSBOW), ItemStack.EMPTY);
    }
}
