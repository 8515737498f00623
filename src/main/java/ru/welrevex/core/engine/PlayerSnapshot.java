/*
 * Immutable copy of one tick's inputs; the example and the tests build a new one for each call to
 * the engine, so nothing in it carries over between ticks.
 */
package ru.welrevex.core.engine;

/**
 * The player's state as the caller reads it at the start of a tick; crosshairHit is null when
 * the crosshair is on no block.
 */
public final class PlayerSnapshot {
    private final double x;
    private final double y;
    private final double z;
    /**
     * Compared with y for the fall check: going from 64.4375 to 64 is a drop of 0.4375, over the
     * 0.4 limit the tests use.
     */
    private final double previousY;
    /**
     * Horizontal motion gives the travel direction: x and z both nonzero marks a diagonal step,
     * and the sign decides which face of the block stood on counts as behind.
     */
    private final double motionX;
    private final double motionY;
    private final double motionZ;
    /**
     * Added to y for the eye point; the tests expect clicked blocks within 5 blocks of it, 5
     * itself included.
     */
    private final double eyeHeight;
    /**
     * Movement input; with zero motion the tests expect it and yaw to set the heading, so forward
     * 1 with strafe 1 at yaw -90 heads north-east.
     */
    private final float moveForward;
    private final float moveStrafe;
    /**
     * Degrees, wrapping every turn: the tests map 0 and 44 to +z, 46 and 90 to -x, 180 and -180 to
     * -z, -90 and 270 to +x.
     */
    private final float yaw;
    /**
     * The tests expect SNEAK to ask for sneaking only while this is true.
     */
    private final boolean onGround;
    private final boolean jumpPressed;
    /**
     * FORWARD places only while this is set.
     */
    private final boolean useItemHeld;
    /**
     * Without it the tests expect no placements, though SNEAK still sneaks at an edge.
     */
    private final boolean blockInHand;
    private final BlockHit crosshairHit;

    public PlayerSnapshot(double x, double y, double z, double previousY,
                          double motionX, double motionY, double motionZ, double eyeHeight,
                          float moveForward, float moveStrafe, float yaw,
                          boolean onGround, boolean jumpPressed, boolean useItemHeld, boolean blockInHand,
                          BlockHit crosshairHit) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.previousY = previousY;
        this.motionX = motionX;
        this.motionY = motionY;
        this.motionZ = motionZ;
        this.eyeHeight = eyeHeight;
        this.moveForward = moveForward;
        this.moveStrafe = moveStrafe;
        this.yaw = yaw;
        this.onGround = onGround;
        this.jumpPressed = jumpPressed;
        this.useItemHeld = useItemHeld;
        this.blockInHand = blockInHand;
        this.crosshairHit = crosshairHit;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getPreviousY() {
        return previousY;
    }

    public double getMotionX() {
        return motionX;
    }

    public double getMotionY() {
        return motionY;
    }

    public double getMotionZ() {
        return motionZ;
    }

    public double getEyeHeight() {
        return eyeHeight;
    }

    public float getMoveForward() {
        return moveForward;
    }

    public float getMoveStrafe() {
        return moveStrafe;
    }

    public float getYaw() {
        return yaw;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public boolean isJumpPressed() {
        return jumpPressed;
    }

    public boolean isUseItemHeld() {
        return useItemHeld;
    }

    public boolean hasBlockInHand() {
        return blockInHand;
    }

    public BlockHit getCrosshairHit() {
        return crosshairHit;
    }
}
