// Stand-in for Minecraft's Items registry (a stand-in, not the real class): the item kinds the
// mod and the host use.
package net.minecraft.world.item;

public class Items {
    public static final Item AIR = new Item();
    public static final Item BOW = new BowItem();
    public static final Item CROSSBOW = new CrossbowItem();
    public static final Item SHIELD = new ShieldItem();
    public static final Item SWORD = new Item();
    /** The siege category's icon. */
    public static final Item f_42383_ = new Item();
}
