// Stand-in for Minecraft's ShieldItem (a stand-in, not the real class).
package net.minecraft.world.item;

public class ShieldItem extends Item {
}
