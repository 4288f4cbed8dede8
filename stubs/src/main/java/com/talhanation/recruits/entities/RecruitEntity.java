// Stand-in for the Recruits mod's RecruitEntity (a stand-in, not the real class): foot infantry
// with a sword.
package com.talhanation.recruits.entities;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class RecruitEntity extends AbstractRecruitEntity {
    public RecruitEntity(Level level) {
        super(level);
        setItems(new ItemStack(Items.SWORD), ItemStack.EMPTY);
    }
}
