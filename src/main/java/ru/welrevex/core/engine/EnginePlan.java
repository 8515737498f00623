/*
 * Immutable per-tick result; the constructor keeps the given list itself, so whoever builds a plan
 * must not change that list afterwards.
 */
package ru.welrevex.core.engine;

import java.util.Collections;
import java.util.List;

/**
 * What the caller applies for one tick: the placements are clicked in list order.
 */
public final class EnginePlan {
    private final boolean autoDisable;
    private final boolean sneak;
    private final boolean resetUseDelay;
    /**
     * Speed factor the caller multiplies movement by: 1.0 is full speed, and the tests expect 0.5
     * from BREEZLY at an edge.
     */
    private final double slowdown;
    private final List<PlacementAction> placements;

    public EnginePlan(boolean autoDisable, boolean sneak, boolean resetUseDelay, double slowdown, List<PlacementAction> placements) {
        this.autoDisable = autoDisable;
        this.sneak = sneak;
        this.resetUseDelay = resetUseDelay;
        this.slowdown = slowdown;
        this.placements = placements;
    }

    // No flags, full speed and nothing to place.
    public static EnginePlan idle() {
        // The shared empty list is unmodifiable, so callers must not add to an idle plan's
        // placements.
        return new EnginePlan(false, false, false, 1.0D, Collections.emptyList());
    }

    public boolean isAutoDisable() {
        return autoDisable;
    }

    public boolean isSneak() {
        return sneak;
    }

    public boolean isResetUseDelay() {
        return resetUseDelay;
    }

    public double getSlowdown() {
        return slowdown;
    }

    public List<PlacementAction> getPlacements() {
        return placements;
    }
}
