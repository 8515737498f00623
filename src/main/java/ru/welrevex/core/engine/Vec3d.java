/*
 * Immutable point in doubles for click positions; without an equals override, two instances
 * compare equal only when identical.
 */
package ru.welrevex.core.engine;

public final class Vec3d {
    private final double x;
    private final double y;
    private final double z;

    public Vec3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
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
}
