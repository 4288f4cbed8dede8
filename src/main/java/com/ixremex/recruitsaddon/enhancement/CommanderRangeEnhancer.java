package com.ixremex.recruitsaddon.enhancement;

import com.ixremex.recruitsaddon.ModMain;
import com.ixremex.recruitsaddon.config.CommanderEnhancementConfig;
import com.talhanation.recruits.entities.AbstractLeaderEntity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Commander range enhancement system
 * Keeps commanders' armies responsive regardless of distance
 */
@Mod.EventBusSubscriber(modid = "recruitsaddon")
public class CommanderRangeEnhancer {

    /**
     * Counts END phases only, so it advances once per server tick; the rate below depends on that.
     */
    private static int tickCounter = 0;
    private static final Map<ResourceKey<Level>, Integer> COMMANDER_OFFSETS = new ConcurrentHashMap<>();

    /**
     * Server tick handler
     * Processes tracked commanders of every level once every 20 ticks, in batches
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The event fires in both START and END phases; without this filter the counter would
        // advance twice per tick.
        if (event.phase != TickEvent.Phase.END) return;

        tickCounter++;
        if (tickCounter % 20 != 0) return; // every 20 ticks

        if (event.getServer() == null) return;

        // Each level has its own try/catch in enhanceCommandersInLevel, so a failure in one level
        // does not stop the rest.
        for (ServerLevel level : event.getServer().m_129785_()) {
            enhanceCommandersInLevel(level);
        }
    }

    private static void enhanceCommandersInLevel(ServerLevel level) {
        try {
            List<AbstractLeaderEntity> commanders = CommanderTracker.getActiveCommanders(level);
            if (commanders.isEmpty()) return;

            final int size = commanders.size();
            final int batch = 25; // commanders processed per level per pass
            // The offset is kept per level key so each level rotates through its own list
            // independently.
            final int offset = COMMANDER_OFFSETS.getOrDefault(level.m_46472_(), 0);

            int processed = 0;
            // Round-robin from the saved offset. At most 25 commanders that pass the check are
            // handled per level per pass. Entries failing the check do not count toward the batch.
            // Example: size 60, offset 50 visits indices 50..59, then 0..14.
            for (int i = 0; i < size && processed < batch; i++) {
                AbstractLeaderEntity commander = commanders.get((offset + i) % size);
                if (commander != null && commander.m_6084_()) {
                    enhanceCommander(commander);
                    processed++;
                }
            }
            if (size > 0) {
                // Advances by the number actually processed. In the example, (50 + 25) % 60 = 15
                // is where the next pass starts. The modulo also keeps the offset valid when the
                // list has shrunk since the last pass.
                COMMANDER_OFFSETS.put(level.m_46472_(), (offset + processed) % size);
            }
        } catch (Exception e) {
            // Logged at debug with only the message, so errors here do not show at default log
            // levels.
            ModMain.LOGGER.debug("Error enhancing commanders in level: {}", e.getMessage());
        }
    }

    /**
     * Processes a single living commander
     */
    public static void enhanceCommander(AbstractLeaderEntity commander) {
        // Also guards public callers that bypass the batch loop's own check.
        if (commander == null || !commander.m_6084_()) return;

        // Apply distance limitation overrides
        overrideDistanceLimitations(commander);

        // Ensure units remain responsive regardless of distance
        maintainUnitResponsiveness(commander);
    }

    /**
     * Distance limitation override for every living recruit in the commander's army
     */
    private static void overrideDistanceLimitations(AbstractLeaderEntity commander) {
        if (commander.army == null || commander.army.getAllRecruitUnits() == null) return;

        for (AbstractRecruitEntity recruit : commander.army.getAllRecruitUnits()) {
            if (recruit == null || !recruit.m_6084_()) continue;

            overrideRecruitDistanceLimitations(recruit, commander);
        }
    }

    /**
     * Recruit distance override, only for recruits protecting this commander
     */
    private static void overrideRecruitDistanceLimitations(AbstractRecruitEntity recruit, AbstractLeaderEntity commander) {
        // Only process if recruit belongs to this commander
        if (recruit.getProtectUUID() == null || !recruit.getProtectUUID().equals(commander.m_20148_())) {
            // Army members with a null protect UUID, or one pointing to another entity, are
            // skipped entirely.
            return;
        }

        // Clear the no-gravity flag
        recruit.m_20242_(false);

        // Log recruits following the commander from far away
        if (recruit.getShouldFollow() && recruit.getFollowState() == 5) {
            Vec3 commanderPos = commander.m_20182_();
            double distance = recruit.m_20182_().m_82554_(commanderPos);

            // Only a log line. Recruits within 200.0 produce no output, and nothing is changed
            // either way.
            if (distance > 200.0) {
                ModMain.LOGGER.debug("Recruit {} maintaining commander follow at distance: {}",
                        recruit.m_7755_().getString(), distance);
            }
        }
    }

    /**
     * Ensures units remain responsive to commands at any distance
     */
    private static void maintainUnitResponsiveness(AbstractLeaderEntity commander) {
        if (commander.army == null) return;

        // if the commander has active orders, ensure they execute regardless of distance
        if (commander.commandCooldown > 0) {
            // Only runs while commandCooldown is positive.
            maintainCommandExecution(commander);
        }

        // maintain tactical awareness for distant units
        if (hasActiveOrders(commander)) {
            enforceOrderExecution(commander);
        }
    }

    private static void maintainCommandExecution(AbstractLeaderEntity commander) {
        // Cap the command cooldown
        if (commander.commandCooldown > CommanderEnhancementConfig.COMMAND_PERSISTENCE_TICKS) {
            // Clamps the cooldown to at most 200; smaller values are left unchanged.
            commander.commandCooldown = CommanderEnhancementConfig.COMMAND_PERSISTENCE_TICKS;
        }

        // maintain child processing for units beyond normal ranges
        if (commander.army != null && commander.army.getAllRecruitUnits() != null) {
            for (AbstractRecruitEntity recruit : commander.army.getAllRecruitUnits()) {
                if (recruit != null && recruit.m_6084_()) {
                    ensureRecruitAIActive(recruit);
                }
            }
        }
    }

    private static boolean hasActiveOrders(AbstractLeaderEntity commander) {
        return commander.m_5448_() != null ||
                commander.enemyArmy != null ||
                (commander.WAYPOINTS != null && !commander.WAYPOINTS.isEmpty()) ||
                commander.getState() == 1;
    }

    private static void enforceOrderExecution(AbstractLeaderEntity commander) {
        if (commander.army != null) {
            Vec3 armyPosition = commander.army.getPosition();
            if (armyPosition != null) {
                // units will continue marching - let them do their work
                ModMain.LOGGER.debug("Maintaining army orders at position: {}", armyPosition);
            }
        }
    }

    private static void ensureRecruitAIActive(AbstractRecruitEntity recruit) {
        // idle recruits without a target take over the state of the commander they protect
        if (recruit.m_21573_().m_26571_() && recruit.m_5448_() == null) {
            if (recruit.getProtectUUID() != null) {
                LivingEntity protectedEntity = findEntityByUUID(recruit.m_9236_(), recruit.getProtectUUID());
                // The state is copied only when the protected entity resolves to a leader. Other
                // entity types, or a null lookup, leave the recruit's state unchanged.
                if (protectedEntity instanceof AbstractLeaderEntity protectedCommander) {
                    recruit.setState(protectedCommander.getState());
                }
            }
        }
    }

    /**
     * Returns null for non-server levels and for entities that are not LivingEntity.
     */
    private static LivingEntity findEntityByUUID(Level level, UUID uuid) {
        if (level instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.m_8791_(uuid);
            if (entity instanceof LivingEntity livingEntity) {
                return livingEntity;
            }
        }
        return null;
    }
}
