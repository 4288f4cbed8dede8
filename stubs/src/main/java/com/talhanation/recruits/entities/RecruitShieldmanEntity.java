// Stand-in for the Recruits mod's RecruitShieldmanEntity (a stand-in, not the real class): a sword
// and a shield in the off hand.
package com.talhanation.recruits.entities;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class RecruitShieldmanEntity extends AbstractRecruitEntity {
    public RecruitShieldmanEntity(Level level) {
        super(level);
        setItems(new ItemStack(Items.SWORD), new ItemStack(Items.SHIELD));
    }
}
