// Stand-in for the Recruits mod's MessageToClientUpdateLeaderScreen (a stand-in, not the real
// class): carries what it is given.
package com.talhanation.recruits.network;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public record MessageToClientUpdateLeaderScreen(List<BlockPos> waypoints, List<ItemStack> waypointItems, int armySize) {
}
