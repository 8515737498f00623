/*
 * In every test case targetPos is clickedPos moved one cell along side, as with (0, 63, 0) clicked
 * on EAST filling (1, 63, 0).
 */
package ru.welrevex.core.engine;

/**
 * One right click: the caller clicks clickedPos on side at hitPosition, which fills targetPos.
 */
public final class PlacementAction {
    private final BlockPos targetPos;
    private final BlockPos clickedPos;
    private final Direction side;
    /**
     * In FORWARD mode the tests expect the crosshair's own hit point here.
     */
    private final Vec3d hitPosition;

    public PlacementAction(BlockPos targetPos, BlockPos clickedPos, Direction side, Vec3d hitPosition) {
        this.targetPos = targetPos;
        this.clickedPos = clickedPos;
        this.side = side;
        this.hitPosition = hitPosition;
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }

    public BlockPos getClickedPos() {
        return clickedPos;
    }

    public Direction getSide() {
        return side;
    }

    public Vec3d getHitPosition() {
        return hitPosition;
    }
}
