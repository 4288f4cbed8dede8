// Stand-in for Minecraft's Level (a stand-in, not the real class): flat ground whose surface is at
// GROUND_Y, and the entities in it. Adding an entity posts EntityJoinLevelEvent, removing one posts
// EntityLeaveLevelEvent.
package net.minecraft.world.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(new ResourceLocation("overworld"));
    /** The height entities stand at on the flat ground; the top ground block is one below. */
    public static final int GROUND_Y = 64;

    private final ResourceKey<Level> dimension;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public List<Entity> m_45933_(Entity except, AABB box) {
        return m_6249_(except, box, entity -> true);
    }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        return entities.stream()
                .filter(e -> e != except && e.m_20191_().intersects(box) && filter.test(e))
                .toList();
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, entity -> true);
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        return entities.stream()
                .filter(type::isInstance)
                .map(type::cast)
                .filter(e -> e.m_20191_().intersects(box) && filter.test(e))
                .toList();
    }

    /** Host helper: every entity in the level. */
    public List<Entity> getEntities() {
        return entities;
    }

    /** Host helper: adds an entity (already positioned). */
    public <T extends Entity> T addFreshEntity(T entity) {
        entities.add(entity);
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
        return entity;
    }

    /** Host helper: removes an entity. */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) {
            entity.setRemoved();
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }
}
