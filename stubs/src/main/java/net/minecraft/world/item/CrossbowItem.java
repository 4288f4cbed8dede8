// Stand-in for Minecraft's CrossbowItem (a stand-in, not the real class).
package net.minecraft.world.item;

public class CrossbowItem extends Item {
}
