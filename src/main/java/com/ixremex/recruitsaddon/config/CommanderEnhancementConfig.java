package com.ixremex.recruitsaddon.config;

/**
 * Configuration constants for Commander Enhancement System
 */
public final class CommanderEnhancementConfig {

    // ====== Range and Distance Constants ======

    /**
     * Enhanced engagement ranges for commander units - infinite range for army control
     */
    public static final double INFINITE_RANGE_SQ = Double.MAX_VALUE;

    /**
     * Large engagement range (100 blocks squared)
     */
    public static final double ENHANCED_ENGAGEMENT_RANGE_SQ = 10000.0;

    /**
     * Enhanced formation range limit (200 blocks)
     */
    public static final double ENHANCED_FORMATION_RANGE_LIMIT = 200.0;

    // ====== Assignment and Sync Constants ======

    /**
     * Number of retry attempts for commander-unit assignment
     */
    public static final int ASSIGNMENT_RETRY_ATTEMPTS = 3;

    /**
     * Delay between assignment retries in milliseconds
     */
    public static final long ASSIGNMENT_RETRY_DELAY_MS = 500L;

    /**
     * Commander assignment search range (150 blocks)
     */
    public static final double ASSIGNMENT_SEARCH_RANGE = 150.0;

    // ====== Siege Mode Enhancement Constants ======

    /**
     * Always enabled - siege optimizations always active
     */
    public static final boolean SIEGE_MODE_AGGRESSIVE = true;

    /**
     * Aggressive target search range (100 blocks)
     */
    public static final double AGGRESSIVE_TARGET_RANGE = 100.0;

    /**
     * Enhanced state update interval (1 second)
     */
    public static final int AGGRESSIVE_STATE_UPDATE_INTERVAL = 20;

    // ====== Enhanced Behavior Flags ======

    /**
     * Command persistence duration in ticks (10 seconds)
     */
    public static final int COMMAND_PERSISTENCE_TICKS = 200;

    /**
     * Always true - ignore distance limitations
     */
    public static final boolean IGNORE_DISTANCE_LIMITATIONS = true;

    /**
     * Extended follow distance (150 blocks)
     */
    public static final double MAX_FOLLOW_DISTANCE = 150.0;

    // ====== Performance Settings ======

    /**
     * Army sync check interval
     */
    public static final int SYNC_CHECK_INTERVAL = 40; // 2 seconds

    /**
     * Enhanced batch size for sync operations
     */
    public static final int SYNC_BATCH_SIZE = 25;

    /**
     * Every member is a static constant. Values ending in _SQ are squared distances (10000 = 100
     * blocks squared); the other ranges are plain block counts. Tick values assume 20 ticks per
     * second: 20 = 1 s, 40 = 2 s, 200 = 10 s.
     */
    private CommanderEnhancementConfig() {
        // Utility class - prevent instantiation
    }
}
