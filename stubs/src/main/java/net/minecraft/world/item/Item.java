// Stand-in for Minecraft's Item (a stand-in, not the real class): an item kind.
package net.minecraft.world.item;

public class Item {
}
