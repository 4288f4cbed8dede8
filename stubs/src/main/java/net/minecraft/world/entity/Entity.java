// Stand-in for Minecraft's Entity (a stand-in, not the real class): position, 0.6 x 1.8 box, UUID,
// name, vehicle, rotation, no-gravity and removal.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final Level level;
    private final UUID uuid = UUID.randomUUID();
    private String name = getClass().getSimpleName();
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean removed;
    private boolean noGravity;
    private Entity vehicle;

    protected Entity(Level level) {
        this.level = level;
    }

    public Level m_9236_() {
        return level;
    }

    public Level m_20193_() {
        return m_9236_();
    }

    public UUID m_20148_() {
        return uuid;
    }

    public Component m_7755_() {
        return Component.m_237113_(name);
    }

    /** Host helper: names the entity. */
    public void setCustomName(String name) {
        this.name = name;
    }

    public Vec3 m_20182_() {
        return position;
    }

    /** Host helper: moves the entity. */
    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public BlockPos m_20183_() {
        return BlockPos.containing(m_20182_());
    }

    public double m_20185_() {
        return m_20182_().f_82479_;
    }

    public double m_20186_() {
        return m_20182_().f_82480_;
    }

    public double m_20189_() {
        return m_20182_().f_82481_;
    }

    public AABB m_20191_() {
        Vec3 p = m_20182_();
        return new AABB(p.f_82479_ - 0.3, p.f_82480_, p.f_82481_ - 0.3, p.f_82479_ + 0.3, p.f_82480_ + 1.8, p.f_82481_ + 0.3);
    }

    public float m_20270_(Entity other) {
        return (float) m_20182_().m_82554_(other.m_20182_());
    }

    public double m_20280_(Entity other) {
        Vec3 o = other.m_20182_();
        return m_20182_().m_82531_(o.f_82479_, o.f_82480_, o.f_82481_);
    }

    public void m_6021_(double x, double y, double z) {
        setPos(x, y, z);
    }

    public float m_146908_() {
        return yRot;
    }

    /** Host helper: the pitch; positive looks down. */
    public float getXRot() {
        return xRot;
    }

    /** Host helper: turns the entity (yaw, pitch in degrees). */
    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Entity m_20202_() {
        return vehicle;
    }

    /** Host helper: seats the entity on a vehicle. */
    public void startRiding(Entity vehicle) {
        this.vehicle = vehicle;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /** Host helper. */
    public boolean isNoGravity() {
        return noGravity;
    }

    public boolean m_213877_() {
        return removed;
    }

    /** Host helper: marks the entity removed; the level calls it. */
    public void setRemoved() {
        this.removed = true;
    }

    public boolean m_6084_() {
        return !removed;
    }

    /** Host helper: one game tick. */
    public void tick() {
    }

    /** Where the look ray from the eyes meets the flat ground within the distance, else a miss. */
    public HitResult m_19907_(double distance, float partialTicks, boolean hitFluids) {
        Vec3 eye = m_20182_().m_82520_(0, 1.62, 0);
        double yaw = Math.toRadians(m_146908_());
        double pitch = Math.toRadians(getXRot());
        Vec3 look = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        if (look.f_82480_ < 0) {
            double along = (eye.f_82480_ - Level.GROUND_Y) / -look.f_82480_;
            if (along <= distance) {
                Vec3 hit = eye.m_82549_(look.m_82490_(along));
                BlockPos ground = new BlockPos((int) Math.floor(hit.f_82479_), Level.GROUND_Y - 1, (int) Math.floor(hit.f_82481_));
                return new BlockHitResult(hit, ground, false);
            }
        }
        return new BlockHitResult(eye.m_82549_(look.m_82490_(distance)), BlockPos.containing(eye), true);
    }
}
