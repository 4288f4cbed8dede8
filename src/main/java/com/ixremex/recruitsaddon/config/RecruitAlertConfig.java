/*
 * Declares the common Forge config spec for recruit alerts, building all eleven values once in the
 * static initializer under the nested sections recruit_alerts.detection, recruit_alerts.timing and
 * recruit_alerts.response. register hands the finished spec to Forge under its own file name, and
 * it must run during mod loading for Forge to load that file into the spec.
 */
package com.ixremex.recruitsaddon.config;

import com.ixremex.recruitsaddon.ModMain;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Configuration for the Recruit Alert System
 */
public class RecruitAlertConfig {

    /**
     * Assigned last in the static block, after every define, so the built spec covers all eleven
     * values.
     */
    public static final ForgeConfigSpec SPEC;

    // Alert Detection Settings
    public static final ForgeConfigSpec.BooleanValue ENABLE_RECRUIT_ALERTS;
    public static final ForgeConfigSpec.DoubleValue ENEMY_DETECTION_RADIUS;
    public static final ForgeConfigSpec.IntValue OUTNUMBERED_THRESHOLD;
    public static final ForgeConfigSpec.DoubleValue HEALTH_CRITICAL_THRESHOLD;
    public static final ForgeConfigSpec.DoubleValue DAMAGE_ALERT_THRESHOLD;

    // Alert Timing Settings
    public static final ForgeConfigSpec.IntValue ALERT_COOLDOWN_SECONDS;
    public static final ForgeConfigSpec.IntValue SITUATION_CHECK_INTERVAL_SECONDS;

    // Reinforcement Response Settings
    public static final ForgeConfigSpec.DoubleValue REINFORCEMENT_SEARCH_RADIUS;
    public static final ForgeConfigSpec.IntValue MIN_REINFORCEMENT_SIZE;
    public static final ForgeConfigSpec.IntValue MAX_REINFORCEMENT_SIZE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_EMERGENCY_DEPLOYMENT;

    static {
        // Each push opens a nested TOML section and each pop closes the most recent one; three
        // inner push-pop pairs sit inside the outer recruit_alerts pair, and they must balance
        // before build.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // Both chained comment calls attach to the recruit_alerts section opened by the push that
        // follows them.
        builder.comment("Recruit Alert System Configuration")
                .comment("Controls when and how recruits alert commanders for reinforcements")
                .push("recruit_alerts");

        // Detection Settings
        builder.comment("Alert Detection Settings").push("detection");

        ENABLE_RECRUIT_ALERTS = builder
                .comment("Enable the recruit alert system entirely")
                .define("enable_recruit_alerts", true);

        ENEMY_DETECTION_RADIUS = builder
                .comment("Radius (in blocks) that recruits can detect enemies for alerts")
                .defineInRange("enemy_detection_radius", 15.0, 5.0, 50.0);

        OUTNUMBERED_THRESHOLD = builder
                .comment("How many more enemies than allies before sending outnumbered alert")
                .defineInRange("outnumbered_threshold", 3, 1, 10);

        // Stored as a fraction rather than a percent: the default 0.25 means a quarter of health,
        // and values from 0.1 to 0.5 are allowed.
        HEALTH_CRITICAL_THRESHOLD = builder
                .comment("Health percentage (0.0-1.0) below which recruits send critical alerts")
                .defineInRange("health_critical_threshold", 0.25, 0.1, 0.5);

        DAMAGE_ALERT_THRESHOLD = builder
                .comment("Damage amount that triggers an alert")
                .defineInRange("damage_alert_threshold", 6.0, 2.0, 20.0);

        builder.pop();

        // Timing Settings
        builder.comment("Alert Timing Settings").push("timing");

        ALERT_COOLDOWN_SECONDS = builder
                .comment("Cooldown in seconds between alerts from the same recruit")
                .defineInRange("alert_cooldown_seconds", 30, 10, 120);

        SITUATION_CHECK_INTERVAL_SECONDS = builder
                .comment("How often (in seconds) to check for alert situations")
                .defineInRange("situation_check_interval_seconds", 3, 1, 10);

        builder.pop();

        // Response Settings
        builder.comment("Reinforcement Response Settings").push("response");

        REINFORCEMENT_SEARCH_RADIUS = builder
                .comment("Radius (in blocks) to search for available reinforcements")
                .defineInRange("reinforcement_search_radius", 150.0, 50.0, 500.0);

        MIN_REINFORCEMENT_SIZE = builder
                .comment("Minimum number of troops to send as reinforcements")
                .defineInRange("min_reinforcement_size", 3, 1, 10);

        MAX_REINFORCEMENT_SIZE = builder
                .comment("Maximum number of troops to send as reinforcements")
                .defineInRange("max_reinforcement_size", 12, 5, 50);

        ENABLE_EMERGENCY_DEPLOYMENT = builder
                .comment("Allow emergency deployment of all available forces")
                .define("enable_emergency_deployment", true);

        builder.pop();

        // This final pop closes recruit_alerts, so every push is balanced when build runs.
        builder.pop();

        SPEC = builder.build();
    }

    /**
     * Register the configuration with Forge
     */
    public static void register() {
        // Registered as COMMON with an explicit file name, so these settings live in their own
        // TOML file rather than under the mod's default config name.
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.COMMON,
                SPEC,
                "recruitsaddon-recruit-alerts.toml"
        );

        ModMain.LOGGER.info("Recruit Alert Config registered");
    }
}
