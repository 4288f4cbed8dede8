// Stand-in for the Recruits mod's ICommandCategory (a stand-in, not the real interface): one tab of
// the command screen.
package com.talhanation.recruits.client.gui.commandscreen;

import java.util.List;

import com.talhanation.recruits.client.gui.CommandScreen;
import com.talhanation.recruits.client.gui.group.RecruitsGroup;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface ICommandCategory {
    Component getToolTipName();

    ItemStack getIcon();

    void createButtons(CommandScreen screen, int x, int y, List<RecruitsGroup> groups, Player player);
}
