/*
 * Immutable integer cell coordinates; each offset method returns a new position, so instances can
 * be shared and kept in hash sets without copying.
 */
package ru.welrevex.core.engine;

/**
 * A block cell; equal coordinates make equal positions, so positions work as set members.
 */
public final class BlockPos {
    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public BlockPos up() {
        return offset(0, 1, 0);
    }

    public BlockPos down() {
        return offset(0, -1, 0);
    }

    public BlockPos offset(Direction direction) {
        return offset(direction.getX(), direction.getY(), direction.getZ());
    }

    /**
     * Plain int addition, so coordinates past the int range wrap around.
     */
    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(x + dx, y + dy, z + dz);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Also rejects null, since instanceof is false for it.
        if (!(other instanceof BlockPos)) {
            return false;
        }
        BlockPos pos = (BlockPos) other;
        return x == pos.x && y == pos.y && z == pos.z;
    }

    @Override
    public int hashCode() {
        // Example: (1, 63, 0) hashes to (31 + 63) * 31 + 0 = 2914; large coordinates only wrap,
        // which hashing tolerates.
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
