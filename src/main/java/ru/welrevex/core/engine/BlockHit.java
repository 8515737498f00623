package ru.welrevex.core.engine;

/**
 * The block under the crosshair, the face that is looked at and the point hit on it.
 */
public final class BlockHit {
    private final BlockPos blockPos;
    private final Direction side;
    private final Vec3d hitPosition;

    public BlockHit(BlockPos blockPos, Direction side, Vec3d hitPosition) {
        this.blockPos = blockPos;
        this.side = side;
        this.hitPosition = hitPosition;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    public Direction getSide() {
        return side;
    }

    public Vec3d getHitPosition() {
        return hitPosition;
    }
}
