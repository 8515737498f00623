package ru.welrevex.core.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.welrevex.core.config.SafeWalkMode;
import ru.welrevex.core.config.SafeWalkSettings;
import ru.welrevex.core.config.ScaffoldMode;

/**
 * Plans one tick of block placement and edge handling from a player snapshot. It keeps the block
 * below the feet, the last solid one seen and the last placement time between ticks, and that time
 * changes only through recordPlacement.
 */
public final class SafeWalkEngine {
    public static final long RIGHT_CLICK_DELAY_MILLIS = 45L;

    private static final int MAX_FORWARD_PLACES_PER_TICK = 2;
    private static final int MAX_SCAFFOLD_PLACES_PER_TICK = 2;
    private static final double MAX_PLACE_DISTANCE_SQUARED = 25.0D;
    private static final double FOOT_SAMPLE_RADIUS = 0.34D;
    private static final double MOTION_PREDICTION = 1.6D;
    private static final double MOTION_EPSILON = 0.02D;

    private BlockPos currentBlock;
    private BlockPos lastSolidBlock;
    /**
     * Long.MIN_VALUE means nothing has been placed yet; delayReady checks for it before
     * subtracting, so the difference never overflows.
     */
    private long lastPlacementMillis = Long.MIN_VALUE;

    public EnginePlan tick(SafeWalkSettings settings, PlayerSnapshot player, WorldView world, long nowMillis) {
        if (settings == null || player == null || world == null) {
            return EnginePlan.idle();
        }

        // This runs before the enabled check so lastSolidBlock stays current while disabled and is
        // valid on the first tick after enabling.
        updateCurrentBlock(player, world);

        if (!settings.isEnabled()) {
            return EnginePlan.idle();
        }

        if (shouldAutoDisable(settings, player)) {
            // Only this plan sets the auto-disable flag; it has no sneak, no placements and
            // slowdown 1.0.
            return new EnginePlan(true, false, false, 1.0D, Collections.emptyList());
        }

        // No-delay needs a block in hand and either the flag or NODELAY mode.
        boolean noDelayActive = player.hasBlockInHand()
                && (settings.isNoDelay() || settings.getMode() == SafeWalkMode.NODELAY);
        boolean sneak = false;
        boolean resetUseDelay = noDelayActive;
        double slowdown = 1.0D;
        List<PlacementAction> placements = new ArrayList<>();

        switch (settings.getMode()) {
            case SCAFFOLD:
                if (player.hasBlockInHand() && delayReady(noDelayActive ? 0L : RIGHT_CLICK_DELAY_MILLIS, nowMillis)) {
                    planAutomaticPlacements(buildScaffoldTargets(settings, player), player, world, MAX_SCAFFOLD_PLACES_PER_TICK, placements);
                }
                break;
            case FORWARD:
                if (player.isUseItemHeld() && player.hasBlockInHand() && delayReady(noDelayActive ? 0L : RIGHT_CLICK_DELAY_MILLIS, nowMillis)) {
                    List<BlockPos> targets = buildForwardTargets(settings, player, world);
                    // A diagonal step can cross two cells in one tick, so two placements are
                    // allowed; a straight step gets one.
                    int placesThisTick = isMovingDiagonally(player) ? MAX_FORWARD_PLACES_PER_TICK : 1;
                    planForwardPlacements(targets, player, world, placesThisTick, placements);
                }
                break;
            case SNEAK:
                // Sneak follows the edge state even when auto click is off or the hand is empty.
                sneak = isAtEdge(player, world);
                if (settings.isAutoClick() && player.hasBlockInHand()) {
                    addMousePlacement(buildSneakTargets(player), player, world, false, true, noDelayActive ? 0L : RIGHT_CLICK_DELAY_MILLIS, nowMillis, placements);
                }
                break;
            case NODELAY:
                // This mode only resets the use delay and never plans a placement.
                resetUseDelay = player.hasBlockInHand();
                break;
            case BREEZLY:
                if (player.hasBlockInHand() && isAtEdge(player, world)) {
                    slowdown = 0.5D;
                    resetUseDelay = true;
                    // This mode always places with zero delay, and only from the crosshair on a
                    // side face.
                    addMousePlacement(buildBreezlyTargets(player), player, world, true, false, 0L, nowMillis, placements);
                }
                break;
            default:
                break;
        }

        return new EnginePlan(false, sneak, resetUseDelay, slowdown, placements);
    }

    public void recordPlacement(long nowMillis) {
        this.lastPlacementMillis = nowMillis;
    }

    public void reset() {
        this.currentBlock = null;
        this.lastSolidBlock = null;
        this.lastPlacementMillis = Long.MIN_VALUE;
    }

    public BlockPos getCurrentBlock() {
        return currentBlock;
    }

    public BlockPos getLastSolidBlock() {
        return lastSolidBlock;
    }

    private void updateCurrentBlock(PlayerSnapshot player, WorldView world) {
        // The cell one block below the feet; a y of 64.0 gives block y 63.
        currentBlock = new BlockPos(floor(player.getX()), floor(player.getY() - 1.0D), floor(player.getZ()));

        if (world.isSolid(currentBlock)) {
            lastSolidBlock = currentBlock;
        }
    }

    private boolean shouldAutoDisable(SafeWalkSettings settings, PlayerSnapshot player) {
        if (settings.isDisableOnJump() && player.isJumpPressed()) {
            return true;
        }

        // A drop of more than 0.4 since the previous snapshot counts as a fall.
        return settings.isDisableOnFall() && player.getPreviousY() - player.getY() > 0.4D;
    }

    private void planAutomaticPlacements(List<BlockPos> targets, PlayerSnapshot player, WorldView world, int maxPlacements, List<PlacementAction> out) {
        // Blocks planned this tick act as solid support for later targets and are no longer
        // replaceable targets.
        Set<BlockPos> plannedSolidBlocks = new LinkedHashSet<>();

        for (BlockPos target : targets) {
            // The cap counts every entry in out, including any added before this call.
            if (out.size() >= maxPlacements) {
                return;
            }

            SupportPlacement support = findSupportFor(target, player, world, plannedSolidBlocks);
            if (support != null) {
                out.add(support.toAction());
                plannedSolidBlocks.add(target);
            }
        }
    }

    // The first placement prefers the block under the crosshair; later ones use the nearest support.
    private void planForwardPlacements(List<BlockPos> targets, PlayerSnapshot player, WorldView world, int maxPlacements, List<PlacementAction> out) {
        Set<BlockPos> plannedSolidBlocks = new LinkedHashSet<>();

        // Ends when the cap is reached or no remaining target has a support.
        while (out.size() < maxPlacements) {
            SupportPlacement placement = null;

            if (out.isEmpty()) {
                placement = findMousePlacement(targets, player, world, false, false, plannedSolidBlocks);
            }

            if (placement == null) {
                for (BlockPos target : targets) {
                    placement = findSupportFor(target, player, world, plannedSolidBlocks);
                    if (placement != null) {
                        break;
                    }
                }
            }

            if (placement == null) {
                return;
            }

            out.add(placement.toAction());
            // This changes the caller's list, and it relies on BlockPos equality, as the sets do.
            targets.remove(placement.targetPos);
            plannedSolidBlocks.add(placement.targetPos);
        }
    }

    private void addMousePlacement(List<BlockPos> targets, PlayerSnapshot player, WorldView world, boolean sideFacesOnly, boolean rejectRearFaceOfStandingBlock, long requiredDelayMillis, long nowMillis, List<PlacementAction> out) {
        if (!delayReady(requiredDelayMillis, nowMillis)) {
            return;
        }

        SupportPlacement placement = findMousePlacement(targets, player, world, sideFacesOnly, rejectRearFaceOfStandingBlock, Collections.emptySet());
        if (placement != null) {
            out.add(placement.toAction());
        }
    }

    private SupportPlacement findMousePlacement(List<BlockPos> targets, PlayerSnapshot player, WorldView world, boolean sideFacesOnly, boolean rejectRearFaceOfStandingBlock, Set<BlockPos> plannedSolidBlocks) {
        BlockHit hit = player.getCrosshairHit();
        if (hit == null) {
            return null;
        }

        // With sideFacesOnly only horizontal faces pass; otherwise any face except the bottom.
        if (sideFacesOnly ? !hit.getSide().isHorizontal() : hit.getSide() == Direction.DOWN) {
            return null;
        }

        BlockPos target = hit.getBlockPos().offset(hit.getSide());
        if (!isReplaceable(target, world, plannedSolidBlocks) || !targets.contains(target)) {
            return null;
        }

        if (rejectRearFaceOfStandingBlock && isRearFaceOfStandingBlock(player, hit, world)) {
            return null;
        }

        // Reach is measured to the clicked block, not the new block.
        if (!isWithinPlaceReach(hit.getBlockPos(), player)) {
            return null;
        }

        return new SupportPlacement(target, hit.getBlockPos(), hit.getSide(), hit.getHitPosition());
    }

    private SupportPlacement findSupportFor(BlockPos target, PlayerSnapshot player, WorldView world, Set<BlockPos> plannedSolidBlocks) {
        if (target == null || !isReplaceable(target, world, plannedSolidBlocks)) {
            return null;
        }

        // Strict less-than in closerSupport keeps the earlier candidate on a tie, so the block
        // below wins ties, then west, east, north and south.
        SupportPlacement best = null;
        best = closerSupport(best, support(target, target.down(), Direction.UP, player, world, plannedSolidBlocks), player);
        best = closerSupport(best, support(target, target.offset(Direction.WEST), Direction.EAST, player, world, plannedSolidBlocks), player);
        best = closerSupport(best, support(target, target.offset(Direction.EAST), Direction.WEST, player, world, plannedSolidBlocks), player);
        best = closerSupport(best, support(target, target.offset(Direction.NORTH), Direction.SOUTH, player, world, plannedSolidBlocks), player);
        best = closerSupport(best, support(target, target.offset(Direction.SOUTH), Direction.NORTH, player, world, plannedSolidBlocks), player);
        return best;
    }

    private SupportPlacement support(BlockPos target, BlockPos clickedPos, Direction side, PlayerSnapshot player, WorldView world, Set<BlockPos> plannedSolidBlocks) {
        if (!isSolid(clickedPos, world, plannedSolidBlocks) || !isWithinPlaceReach(clickedPos, player)) {
            return null;
        }

        // The hit point is a quarter block from the centre toward the face; clicking (10, 63, 5)
        // on UP gives (10.5, 63.75, 5.5).
        return new SupportPlacement(target, clickedPos, side, hitPosition(clickedPos, side));
    }

    private SupportPlacement closerSupport(SupportPlacement best, SupportPlacement candidate, PlayerSnapshot player) {
        if (candidate == null) {
            return best;
        }
        if (best == null) {
            return candidate;
        }

        return distanceSquared(candidate.clickedPos, player) < distanceSquared(best.clickedPos, player)
                ? candidate
                : best;
    }

    private List<BlockPos> buildForwardTargets(SafeWalkSettings settings, PlayerSnapshot player, WorldView world) {
        LinkedHashSet<BlockPos> targets = new LinkedHashSet<>();
        // The fallback currentBlock may itself be air.
        BlockPos base = getStandingBlock(world);
        if (base == null) {
            base = currentBlock;
        }

        MovementOffset actualMovement = getMotionOffset(player);
        MovementOffset inputMovement = getMovementOffset(player, true);
        // A diagonal key input wins over diagonal motion; null means neither is diagonal.
        MovementOffset targetMovement = getDiagonalMovement(actualMovement, inputMovement);
        if (targetMovement != null) {
            MovementOffset laneMovement = getForwardLaneOffset(player, targetMovement);
            addDiagonalForwardTargets(targets, base, targetMovement, laneMovement, settings.getForwardLength());
        } else {
            addMovementTargets(targets, base, actualMovement, settings.getForwardLength());
            addMovementTargets(targets, base, inputMovement, settings.getForwardLength());
        }

        // Added after the movement targets, so the fallback loop in planForwardPlacements tries
        // cells ahead first.
        if (currentBlock != null && world.isReplaceable(currentBlock)) {
            targets.add(currentBlock);
        }

        if (targetMovement == null) {
            // The predicted footprint is used only for straight movement; diagonal movement relies
            // on the lane targets.
            addFootprintTargets(targets, player.getX() + player.getMotionX() * MOTION_PREDICTION, player.getY(), player.getZ() + player.getMotionZ() * MOTION_PREDICTION);
        }
        if (isBuildingUp(player)) {
            addRaisedTargets(targets);
        }

        return new ArrayList<>(targets);
    }

    private List<BlockPos> buildSneakTargets(PlayerSnapshot player) {
        LinkedHashSet<BlockPos> targets = new LinkedHashSet<>();
        if (currentBlock != null) {
            targets.add(currentBlock);
        }
        addMovementTargets(targets, lastSolidBlock, getMovementOffset(player, true), 1);
        addFootprintTargets(targets, player.getX(), player.getY(), player.getZ());
        addFootprintTargets(targets, player.getX() + player.getMotionX() * MOTION_PREDICTION, player.getY(), player.getZ() + player.getMotionZ() * MOTION_PREDICTION);
        if (isBuildingUp(player)) {
            addRaisedTargets(targets);
        }
        return new ArrayList<>(targets);
    }

    private List<BlockPos> buildBreezlyTargets(PlayerSnapshot player) {
        LinkedHashSet<BlockPos> targets = new LinkedHashSet<>();
        if (currentBlock != null) {
            targets.add(currentBlock);
        }
        addMovementTargets(targets, lastSolidBlock, getMovementOffset(player, true), 1);
        addFootprintTargets(targets, player.getX(), player.getY(), player.getZ());
        addFootprintTargets(targets, player.getX() + player.getMotionX() * MOTION_PREDICTION, player.getY(), player.getZ() + player.getMotionZ() * MOTION_PREDICTION);
        return new ArrayList<>(targets);
    }

    private List<BlockPos> buildScaffoldTargets(SafeWalkSettings settings, PlayerSnapshot player) {
        LinkedHashSet<BlockPos> targets = new LinkedHashSet<>();

        addFootprintTargets(targets, player.getX(), player.getY(), player.getZ());
        addFootprintTargets(targets, player.getX() + player.getMotionX() * MOTION_PREDICTION, player.getY(), player.getZ() + player.getMotionZ() * MOTION_PREDICTION);

        int range = settings.getScaffoldMode() == ScaffoldMode.VANILLA ? settings.getScaffoldRange() : 1;
        // No facing fallback here, so standing still with no input adds no movement targets.
        addMovementTargets(targets, lastSolidBlock, getMovementOffset(player, false), range);

        return new ArrayList<>(targets);
    }

    // Samples the block under the centre and the four corners of the player's feet.
    private void addFootprintTargets(Set<BlockPos> targets, double x, double y, double z) {
        // With a radius of 0.34, x = 10.2 samples 9.86 and 10.54, so the feet cover columns 9 and
        // 10.
        int blockY = floor(y - 1.0D);
        addBlockAt(targets, x, blockY, z);
        addBlockAt(targets, x - FOOT_SAMPLE_RADIUS, blockY, z - FOOT_SAMPLE_RADIUS);
        addBlockAt(targets, x - FOOT_SAMPLE_RADIUS, blockY, z + FOOT_SAMPLE_RADIUS);
        addBlockAt(targets, x + FOOT_SAMPLE_RADIUS, blockY, z - FOOT_SAMPLE_RADIUS);
        addBlockAt(targets, x + FOOT_SAMPLE_RADIUS, blockY, z + FOOT_SAMPLE_RADIUS);
    }

    private void addBlockAt(Set<BlockPos> targets, double x, int y, double z) {
        targets.add(new BlockPos(floor(x), y, floor(z)));
    }

    private void addMovementTargets(Set<BlockPos> targets, BlockPos base, MovementOffset movement, int range) {
        if (base == null || movement == null || range <= 0 || movement.isZero()) {
            return;
        }

        // Range is clamped to 1..3; zero or negative range has already returned.
        int maxRange = Math.max(1, Math.min(3, range));
        for (int i = 1; i <= maxRange; i++) {
            if (movement.isDiagonal()) {
                // Both side cells are added with the diagonal cell so each step joins the path by
                // an edge; movement (1, 1) at i = 1 gives (1, 0), (0, 1) and (1, 1).
                targets.add(base.offset(movement.x * i, 0, movement.z * (i - 1)));
                targets.add(base.offset(movement.x * (i - 1), 0, movement.z * i));
                targets.add(base.offset(movement.x * i, 0, movement.z * i));
            } else {
                targets.add(base.offset(movement.x * i, 0, movement.z * i));
            }
        }
    }

    private void addDiagonalForwardTargets(Set<BlockPos> targets, BlockPos base, MovementOffset movement, MovementOffset lane, int range) {
        if (base == null || movement == null || lane == null || range <= 0) {
            return;
        }

        int maxRange = Math.max(1, Math.min(3, range));
        for (int i = 1; i <= maxRange; i++) {
            targets.add(base.offset(movement.x * i, 0, movement.z * i));
            // The lane cell trails the diagonal by one step on one axis; movement (1, 1) with lane
            // (1, 0) gives (1, 1), (1, 0), then (2, 2), (2, 1).
            targets.add(base.offset(lane.x + movement.x * (i - 1), 0, lane.z + movement.z * (i - 1)));
        }
    }

    private void addRaisedTargets(Set<BlockPos> targets) {
        // Iterating a copy lets the set grow during the loop; only one level is added.
        List<BlockPos> snapshot = new ArrayList<>(targets);
        for (BlockPos pos : snapshot) {
            targets.add(pos.up());
        }
    }

    private MovementOffset getMovementOffset(PlayerSnapshot player, boolean fallbackToFacing) {
        int forward = sign(player.getMoveForward());
        int strafe = sign(player.getMoveStrafe());
        Direction facing = facingFromYaw(player.getYaw());

        int x = 0;
        int z = 0;

        switch (facing) {
            case SOUTH:
                z += forward;
                x += strafe;
                break;
            case NORTH:
                z -= forward;
                x -= strafe;
                break;
            case EAST:
                x += forward;
                z -= strafe;
                break;
            case WEST:
                x -= forward;
                z += strafe;
                break;
            default:
                break;
        }

        // With no input, the facing direction is used so there is still a step to build toward.
        if (x == 0 && z == 0 && fallbackToFacing) {
            x = facing.getX();
            z = facing.getZ();
        }

        return new MovementOffset(clampStep(x), clampStep(z));
    }

    private MovementOffset getMotionOffset(PlayerSnapshot player) {
        return new MovementOffset(signMotion(player.getMotionX()), signMotion(player.getMotionZ()));
    }

    private MovementOffset getActualMovementOffset(PlayerSnapshot player) {
        MovementOffset motion = getMotionOffset(player);
        return motion.isZero() ? getMovementOffset(player, false) : motion;
    }

    private MovementOffset getDiagonalMovement(MovementOffset actualMovement, MovementOffset inputMovement) {
        if (inputMovement.isDiagonal()) {
            return inputMovement;
        }

        return actualMovement.isDiagonal() ? actualMovement : null;
    }

    private MovementOffset getForwardLaneOffset(PlayerSnapshot player, MovementOffset diagonal) {
        int forward = sign(player.getMoveForward());
        Direction facing = facingFromYaw(player.getYaw());
        int x = facing.getX() * forward;
        int z = facing.getZ() * forward;

        // The forward axis is used as the lane only when it matches one component of the diagonal;
        // otherwise the x axis is the lane.
        if (forward != 0 && ((x == diagonal.x && z == 0) || (x == 0 && z == diagonal.z))) {
            return new MovementOffset(x, z);
        }

        return new MovementOffset(diagonal.x, 0);
    }

    // Maps yaw to one of four quadrants: 0 = south, 1 = west, 2 = north, 3 = east.
    private Direction facingFromYaw(float yaw) {
        // The mask also folds negative yaw into range; yaw -90 gives floor(-0.5) = -1, and -1 & 3
        // = 3, which is east.
        int segment = (int) Math.floor((yaw * 4.0F / 360.0F) + 0.5D) & 3;
        if (segment == 1) {
            return Direction.WEST;
        }
        if (segment == 2) {
            return Direction.NORTH;
        }
        if (segment == 3) {
            return Direction.EAST;
        }
        return Direction.SOUTH;
    }

    private boolean isAtEdge(PlayerSnapshot player, WorldView world) {
        // At the edge means on ground with a replaceable block under the feet.
        return player.isOnGround() && currentBlock != null && world.isReplaceable(currentBlock);
    }

    private boolean isRearFaceOfStandingBlock(PlayerSnapshot player, BlockHit hit, WorldView world) {
        BlockPos standingBlock = getStandingBlock(world);
        if (standingBlock == null || !standingBlock.equals(hit.getBlockPos())) {
            return false;
        }

        MovementOffset movement = getActualMovementOffset(player);
        if (movement.isZero()) {
            return false;
        }

        // A face pointing against the movement on either axis is the rear face.
        return (movement.x != 0 && hit.getSide().getX() == -movement.x)
                || (movement.z != 0 && hit.getSide().getZ() == -movement.z);
    }

    private BlockPos getStandingBlock(WorldView world) {
        if (currentBlock != null && world.isSolid(currentBlock)) {
            return currentBlock;
        }
        return lastSolidBlock;
    }

    private boolean isWithinPlaceReach(BlockPos pos, PlayerSnapshot player) {
        return distanceSquared(pos, player) <= MAX_PLACE_DISTANCE_SQUARED;
    }

    private double distanceSquared(BlockPos pos, PlayerSnapshot player) {
        double dx = pos.getX() + 0.5D - player.getX();
        // Vertical distance is measured from eye height, not the feet.
        double dy = pos.getY() + 0.5D - (player.getY() + player.getEyeHeight());
        double dz = pos.getZ() + 0.5D - player.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    private Vec3d hitPosition(BlockPos pos, Direction side) {
        return new Vec3d(
                pos.getX() + 0.5D + side.getX() * 0.25D,
                pos.getY() + 0.5D + side.getY() * 0.25D,
                pos.getZ() + 0.5D + side.getZ() * 0.25D
        );
    }

    private boolean isReplaceable(BlockPos pos, WorldView world, Set<BlockPos> plannedSolidBlocks) {
        return !plannedSolidBlocks.contains(pos) && world.isReplaceable(pos);
    }

    private boolean isSolid(BlockPos pos, WorldView world, Set<BlockPos> plannedSolidBlocks) {
        return plannedSolidBlocks.contains(pos) || world.isSolid(pos);
    }

    private boolean delayReady(long requiredDelayMillis, long nowMillis) {
        if (requiredDelayMillis <= 0L || lastPlacementMillis == Long.MIN_VALUE) {
            return true;
        }

        long elapsed = nowMillis - lastPlacementMillis;
        // A negative elapsed time, as from a clock that went back, counts as ready.
        return elapsed < 0L || elapsed >= requiredDelayMillis;
    }

    private boolean isBuildingUp(PlayerSnapshot player) {
        // Jump held or upward motion above 0.05 adds targets one block higher.
        return player.isJumpPressed() || player.getMotionY() > 0.05D;
    }

    private boolean isMovingDiagonally(PlayerSnapshot player) {
        return getActualMovementOffset(player).isDiagonal();
    }

    private int sign(float value) {
        return value > 0.0F ? 1 : value < 0.0F ? -1 : 0;
    }

    private int signMotion(double value) {
        // Motion within 0.02 of zero counts as no movement on that axis.
        return value > MOTION_EPSILON ? 1 : value < -MOTION_EPSILON ? -1 : 0;
    }

    private int clampStep(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    private int floor(double value) {
        return (int) Math.floor(value);
    }

    private static final class MovementOffset {
        private final int x;
        private final int z;

        private MovementOffset(int x, int z) {
            this.x = x;
            this.z = z;
        }

        private boolean isZero() {
            return x == 0 && z == 0;
        }

        private boolean isDiagonal() {
            return x != 0 && z != 0;
        }
    }

    private static final class SupportPlacement {
        private final BlockPos targetPos;
        private final BlockPos clickedPos;
        private final Direction side;
        private final Vec3d hitPosition;

        private SupportPlacement(BlockPos targetPos, BlockPos clickedPos, Direction side, Vec3d hitPosition) {
            this.targetPos = targetPos;
            this.clickedPos = clickedPos;
            this.side = side;
            this.hitPosition = hitPosition;
        }

        private PlacementAction toAction() {
            return new PlacementAction(targetPos, clickedPos, side, hitPosition);
        }
    }
}
