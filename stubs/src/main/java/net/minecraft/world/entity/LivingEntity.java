// Stand-in for Minecraft's LivingEntity (a stand-in, not the real class): health, hand items and
// hurting. Hurting posts LivingAttackEvent, then LivingHurtEvent with health unchanged, then
// lowers health; at 0 it posts LivingDeathEvent and removes the entity.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private float maxHealth = 20.0F;
    private float health = 20.0F;
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;

    protected LivingEntity(Level level) {
        super(level);
    }

    public float m_21223_() {
        return health;
    }

    public float m_21233_() {
        return maxHealth;
    }

    /** Host helper. */
    public void setHealth(float health) {
        this.health = health;
    }

    public ItemStack m_21205_() {
        return mainHand;
    }

    public ItemStack m_21206_() {
        return offHand;
    }

    /** Host helper: puts items in the hands. */
    public void setItems(ItemStack mainHand, ItemStack offHand) {
        this.mainHand = mainHand;
        this.offHand = offHand;
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && health > 0;
    }

    /** Host helper: deals damage. */
    public void hurt(float amount) {
        if (!m_6084_()) return;
        MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, amount));
        LivingHurtEvent event = new LivingHurtEvent(this, amount);
        MinecraftForge.EVENT_BUS.post(event);
        health = Math.max(0.0F, health - event.getAmount());
        if (health <= 0) {
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this));
            m_9236_().removeEntity(this);
        }
    }
}
