// Stand-in for the Recruits mod's BowmanEntity (a stand-in, not the real class): holds a bow.
package com.talhanation.recruits.entities;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class BowmanEntity extends AbstractRecruitEntity {
    public BowmanEntity(Level level) {
        super(level);
        setItems(new ItemStack(Items.BOW), ItemStack.EMPTY);
    }
}
