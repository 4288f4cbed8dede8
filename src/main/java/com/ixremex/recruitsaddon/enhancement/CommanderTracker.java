/*
 * Keeps one set of leader entities per server dimension: entities are added when they join a
 * server level and removed when they leave, die, or their level unloads. getActiveCommanders also
 * prunes stale entries and then returns a copy, so callers can iterate while join and leave events
 * keep changing the live set. Each set is a concurrent key set, created lazily for each level key.
 */
package com.ixremex.recruitsaddon.enhancement;

import com.talhanation.recruits.entities.AbstractLeaderEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "recruitsaddon")
public class CommanderTracker {
    // Strong references, removed explicitly on leave, death, level unload and in getActiveCommanders.
    private static final Map<ResourceKey<Level>, Set<AbstractLeaderEntity>> COMMANDERS_BY_LEVEL = new ConcurrentHashMap<>();

    private static Set<AbstractLeaderEntity> getSet(ServerLevel level) {
        // computeIfAbsent creates an empty set the first time a level is seen, so even a read from
        // getActiveCommanders adds a map entry for that level.
        return COMMANDERS_BY_LEVEL.computeIfAbsent(level.m_46472_(), k -> ConcurrentHashMap.newKeySet());
    }

    public static List<AbstractLeaderEntity> getActiveCommanders(ServerLevel level) {
        Set<AbstractLeaderEntity> set = getSet(level);
        // Drops entries that are null, whose m_6084_ is false, or whose m_9236_ no longer returns
        // this exact level, such as a commander that moved to another dimension without a leave
        // event being handled here.
        set.removeIf(cmd -> cmd == null || !cmd.m_6084_() || cmd.m_9236_() != level);
        // The shared empty list is returned without allocating a new one, so callers must not add
        // to it.
        if (set.isEmpty()) return Collections.emptyList();
        // The copy is a snapshot in the set's iteration order, and later changes to the set do not
        // show up in it.
        return new ArrayList<>(set);
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Join events on client levels are ignored, so only server-side entities are tracked.
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        if (event.getEntity() instanceof AbstractLeaderEntity commander) {
            // Because this is a set, a commander that fires join more than once is still tracked
            // only once.
            getSet(serverLevel).add(commander);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        if (event.getEntity() instanceof AbstractLeaderEntity commander) {
            // A commander that leaves and later rejoins is added back by onEntityJoin.
            getSet(serverLevel).remove(commander);
        }
    }

    /** Removes a commander from tracking when it dies. */
    @SubscribeEvent
    public static void onCommanderDeath(LivingDeathEvent event) {
        // The set is chosen by the dying entity's current level.
        if (!(event.getEntity().m_9236_() instanceof ServerLevel serverLevel)) return;
        if (event.getEntity() instanceof AbstractLeaderEntity commander) {
            getSet(serverLevel).remove(commander);
        }
    }

    /** Drops all tracked commanders of a level when it unloads. */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        // The whole entry is dropped, and a later getSet call for this level starts again from an
        // empty set.
        COMMANDERS_BY_LEVEL.remove(serverLevel.m_46472_());
    }
}
