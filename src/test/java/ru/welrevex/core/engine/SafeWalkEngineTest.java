/*
 * Drives SafeWalkEngine one tick at a time against a world made of a set of solid cells with air
 * everywhere else. Each test edits the mutable Player fields and the solid set, calls tick with a
 * freshly built snapshot, and checks the returned plan or the engine's tracked blocks. Ticks
 * within one test share one engine, so its tracked blocks and last placement time carry from call
 * to call; JUnit makes a new instance per test by default, so nothing leaks between tests. Times
 * are the now argument of tick and recordPlacement, in milliseconds.
 */
package ru.welrevex.core.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.welrevex.core.config.SafeWalkMode;
import ru.welrevex.core.config.SafeWalkSettings;
import ru.welrevex.core.config.ScaffoldMode;

class SafeWalkEngineTest {
    private final SafeWalkEngine engine = new SafeWalkEngine();
    /**
     * Live backing for the world below: cells added after a tick are seen by the next one.
     */
    private final Set<BlockPos> solid = new HashSet<>();
    // The caller hands in its own world; this one is a set of solid blocks over air.
    private final WorldView world = new WorldView() {
        public boolean isReplaceable(BlockPos pos) {
            return !solid.contains(pos);
        }

        public boolean isSolid(BlockPos pos) {
            return solid.contains(pos);
        }
    };

    // One block at y 63, standing on it by default: x, z of the player = 0.5.
    private final Player player = new Player();

    /**
     * Mutable player state; the defaults stand on the centre of cell (0, 63, 0) at yaw 0, with no
     * input, no motion, a block in hand and no crosshair hit.
     */
    private static final class Player {
        double x = 0.5D;
        double y = 64.0D;
        double z = 0.5D;
        double previousY = 64.0D;
        double motionX;
        double motionZ;
        double eyeHeight = 1.62D;
        float forward;
        float strafe;
        float yaw;
        boolean onGround = true;
        boolean jump;
        boolean use;
        boolean block = true;
        BlockHit hit;

        /**
         * Reads the fields at call time, so changes made between ticks take effect; vertical
         * motion is always 0.
         */
        PlayerSnapshot build() {
            return new PlayerSnapshot(x, y, z, previousY, motionX, 0.0D, motionZ, eyeHeight,
                    forward, strafe, yaw, onGround, jump, use, block, hit);
        }
    }

    private static SafeWalkSettings settings(SafeWalkMode mode) {
        SafeWalkSettings settings = new SafeWalkSettings();
        settings.setEnabled(true);
        settings.setMode(mode);
        return settings;
    }

    /**
     * Cells on the floor layer y 63, one below the feet at y 64.
     */
    private static BlockPos pos(int x, int z) {
        return new BlockPos(x, 63, z);
    }

    private static BlockHit hit(BlockPos pos, Direction side) {
        // Face-centre hit: for EAST on (0, 63, 0) the point is (1.0, 63.5, 0.5); y stays 63.5, so
        // only horizontal faces get a true face centre.
        return new BlockHit(pos, side, new Vec3d(pos.getX() + 0.5D + side.getX() * 0.5D, 63.5D, pos.getZ() + 0.5D + side.getZ() * 0.5D));
    }

    /**
     * One tick with a fresh snapshot; the rest of the plan is dropped.
     */
    private List<PlacementAction> placements(SafeWalkSettings settings, long now) {
        return engine.tick(settings, player.build(), world, now).getPlacements();
    }

    /**
     * The hit point is left out; tests that care check it on their own.
     */
    private static void assertPlacement(PlacementAction action, BlockPos target, BlockPos clicked, Direction side) {
        assertEquals(target, action.getTargetPos());
        assertEquals(clicked, action.getClickedPos());
        assertEquals(side, action.getSide());
    }

    private static void assertIdle(EnginePlan plan) {
        assertFalse(plan.isAutoDisable());
        assertFalse(plan.isSneak());
        assertFalse(plan.isResetUseDelay());
        assertEquals(1.0D, plan.getSlowdown());
        assertTrue(plan.getPlacements().isEmpty());
    }

    // Puts the player over the air cell east of the single block (0, 63, 0), walking east.
    private void overEdgeEast() {
        solid.add(pos(0, 0));
        // x 1.2 lies in cell x 1, which is air; yaw -90 with forward input heads +x.
        player.x = 1.2D;
        player.yaw = -90.0F;
        player.forward = 1.0F;
    }

    @Test
    void idleWithoutInputsOrWhileDisabledButStillTracksBlocks() {
        // Null settings, null player and null world each give the idle plan.
        assertIdle(engine.tick(null, player.build(), world, 0L));
        assertIdle(engine.tick(settings(SafeWalkMode.SCAFFOLD), null, world, 0L));
        assertIdle(engine.tick(settings(SafeWalkMode.SCAFFOLD), player.build(), null, 0L));

        SafeWalkSettings disabled = settings(SafeWalkMode.SCAFFOLD);
        disabled.setEnabled(false);
        solid.add(pos(0, 0));
        assertIdle(engine.tick(disabled, player.build(), world, 0L));
        // Even while disabled, the solid cell under the feet is recorded.
        assertEquals(pos(0, 0), engine.getLastSolidBlock());

        player.x = 1.5D;
        assertIdle(engine.tick(disabled, player.build(), world, 0L));
        // Stepping onto air updates the current block but keeps the last solid one.
        assertEquals(pos(1, 0), engine.getCurrentBlock());
        assertEquals(pos(0, 0), engine.getLastSolidBlock());
    }

    @Test
    void autoDisableOnJumpOrOnADropOfMoreThanFourTenths() {
        overEdgeEast();
        SafeWalkSettings settings = settings(SafeWalkMode.SCAFFOLD);
        player.jump = true;
        // Jumping alone is not enough while disableOnJump is off.
        assertFalse(engine.tick(settings, player.build(), world, 0L).isAutoDisable());
        settings.setDisableOnJump(true);
        EnginePlan plan = engine.tick(settings, player.build(), world, 0L);
        assertTrue(plan.isAutoDisable());
        // An autoDisable plan carries no other request.
        assertFalse(plan.isSneak() || plan.isResetUseDelay());
        assertEquals(1.0D, plan.getSlowdown());
        assertTrue(plan.getPlacements().isEmpty());

        player.jump = false;
        settings.setDisableOnFall(true);
        // Drops of 0.375 and 0.4375 are exact binary fractions, so they sit cleanly on either side
        // of the 0.4 limit.
        player.previousY = 64.375D;
        assertFalse(engine.tick(settings, player.build(), world, 0L).isAutoDisable());
        player.previousY = 64.4375D;
        assertTrue(engine.tick(settings, player.build(), world, 0L).isAutoDisable());
    }

    @Test
    void scaffoldFillsTheAirUnderTheFeetFromTheNearestSupport() {
        overEdgeEast();
        // No movement input and the centre of the air cell: scaffold fills the cell underfoot
        // anyway.
        player.forward = 0.0F;
        player.x = 1.5D;
        List<PlacementAction> placements = placements(settings(SafeWalkMode.SCAFFOLD), 0L);

        assertEquals(1, placements.size());
        assertPlacement(placements.get(0), pos(1, 0), pos(0, 0), Direction.EAST);
        Vec3d hit = placements.get(0).getHitPosition();
        assertEquals(0.75D, hit.getX());
        assertEquals(63.5D, hit.getY());
        assertEquals(0.5D, hit.getZ());

        // No block in hand, nothing to place.
        player.block = false;
        assertTrue(placements(settings(SafeWalkMode.SCAFFOLD), 0L).isEmpty());
    }

    @Test
    void scaffoldRangeIsClampedToThreeAndOnlyVanillaUsesIt() {
        solid.addAll(Arrays.asList(pos(0, 0), pos(1, 0), pos(2, 0)));
        player.yaw = -90.0F;
        player.forward = 1.0F;
        SafeWalkSettings settings = settings(SafeWalkMode.SCAFFOLD);
        settings.setScaffoldRange(5);
        // Cells 1 and 2 ahead are solid, so only the clamped third cell is left to fill.
        List<PlacementAction> placements = placements(settings, 0L);
        assertEquals(1, placements.size());
        assertPlacement(placements.get(0), pos(3, 0), pos(2, 0), Direction.EAST);

        // SINGLE looks at one cell only, and (1, 63, 0) is already solid, so there is nothing to
        // do.
        settings.setScaffoldMode(ScaffoldMode.SINGLE);
        assertTrue(placements(settings, 0L).isEmpty());
    }

    @Test
    void forwardPlacesOneCellAheadFromTheCrosshairWhenMovingStraight() {
        solid.add(pos(0, 0));
        player.yaw = -90.0F;
        player.forward = 1.0F;
        // Motion along x alone keeps the step straight.
        player.motionX = 0.2D;
        player.hit = hit(pos(0, 0), Direction.EAST);
        SafeWalkSettings settings = settings(SafeWalkMode.FORWARD);
        settings.setForwardLength(2);
        // Without the use key held FORWARD places nothing, and even at length 2 only one placement
        // follows once it is held.
        assertTrue(placements(settings, 0L).isEmpty());

        player.use = true;
        List<PlacementAction> placements = placements(settings, 0L);
        assertEquals(1, placements.size());
        assertPlacement(placements.get(0), pos(1, 0), pos(0, 0), Direction.EAST);
        // Vec3d has identity equality, so this holds only if the plan hands back the crosshair's
        // own instance.
        assertEquals(player.hit.getHitPosition(), placements.get(0).getHitPosition());
    }

    @Test
    void diagonalStepsJoinThePathByAnEdgeAndForwardPlacesTwice() {
        solid.add(pos(0, 0));
        player.yaw = -90.0F;
        player.forward = 1.0F;
        player.motionX = 0.2D;
        // Equal x and z motion makes a south-east diagonal, so the path also needs the cell south
        // of the first one.
        player.motionZ = 0.2D;
        player.use = true;
        List<PlacementAction> placements = placements(settings(SafeWalkMode.FORWARD), 0L);
        assertEquals(2, placements.size());
        assertPlacement(placements.get(0), pos(1, 0), pos(0, 0), Direction.EAST);
        // The second placement leans on the first, planned in the same tick.
        assertPlacement(placements.get(1), pos(1, 1), pos(1, 0), Direction.SOUTH);

        // Forward with strafe left while facing east heads north-east: the side cells come first.
        player.motionX = 0.0D;
        player.motionZ = 0.0D;
        player.strafe = 1.0F;
        // With motion cleared, SCAFFOLD takes the heading from the input keys instead.
        placements = placements(settings(SafeWalkMode.SCAFFOLD), 0L);
        assertEquals(2, placements.size());
        assertPlacement(placements.get(0), pos(1, 0), pos(0, 0), Direction.EAST);
        assertPlacement(placements.get(1), pos(0, -1), pos(0, 0), Direction.NORTH);
    }

    @Test
    void sneakAtAnEdgeWhateverTheHandAndAutoClickFromTheCrosshair() {
        overEdgeEast();
        // At an edge SNEAK asks for sneaking even with no block in hand.
        player.block = false;
        SafeWalkSettings settings = settings(SafeWalkMode.SNEAK);
        EnginePlan plan = engine.tick(settings, player.build(), world, 0L);
        assertTrue(plan.isSneak());
        assertTrue(plan.getPlacements().isEmpty());

        player.block = true;
        player.hit = hit(pos(0, 0), Direction.EAST);
        // In SNEAK mode placement waits for autoClick.
        assertTrue(placements(settings, 0L).isEmpty());
        settings.setAutoClick(true);
        List<PlacementAction> placements = placements(settings, 0L);
        assertEquals(1, placements.size());
        assertPlacement(placements.get(0), pos(1, 0), pos(0, 0), Direction.EAST);

        player.onGround = false;
        // In the air there is no sneak request.
        assertFalse(engine.tick(settings, player.build(), world, 0L).isSneak());
    }

    @Test
    void sneakRefusesTheRearFaceOfTheBlockStoodOn() {
        // The player stands at the block's centre, not over the edge, so only the crosshair's face
        // and the motion decide.
        solid.add(pos(0, 0));
        player.yaw = -90.0F;
        player.hit = hit(pos(0, 0), Direction.EAST);
        SafeWalkSettings settings = settings(SafeWalkMode.SNEAK);
        settings.setAutoClick(true);
        player.motionX = 0.2D;
        // Moving east, the east face is ahead, so the click goes through.
        assertEquals(1, placements(settings, 0L).size());

        // Moving west, the east face is behind the player.
        player.motionX = -0.2D;
        assertTrue(placements(settings, 0L).isEmpty());
    }

    @Test
    void noDelayResetsTheUseDelayAndLiftsThePlacementGate() {
        overEdgeEast();
        player.hit = hit(pos(0, 0), Direction.EAST);
        EnginePlan plan = engine.tick(settings(SafeWalkMode.NODELAY), player.build(), world, 0L);
        assertTrue(plan.isResetUseDelay());
        // NODELAY resets the use delay but plans no placement here.
        assertTrue(plan.getPlacements().isEmpty());

        SafeWalkSettings scaffold = settings(SafeWalkMode.SCAFFOLD);
        engine.recordPlacement(1000L);
        // 10 ms after a placement the gate still holds.
        assertTrue(placements(scaffold, 1010L).isEmpty());
        scaffold.setNoDelay(true);
        // noDelay in SCAFFOLD lifts the same gate and also asks for the reset.
        plan = engine.tick(scaffold, player.build(), world, 1010L);
        assertTrue(plan.isResetUseDelay());
        assertEquals(1, plan.getPlacements().size());

        player.block = false;
        // With no block in hand NODELAY does not reset the delay.
        assertFalse(engine.tick(settings(SafeWalkMode.NODELAY), player.build(), world, 0L).isResetUseDelay());
    }

    @Test
    void breezlySlowsAtAnEdgeAndPlacesOnSideFacesWithoutDelay() {
        overEdgeEast();
        player.hit = hit(pos(0, 0), Direction.EAST);
        engine.recordPlacement(1000L);
        // Only 1 ms after a placement, so a placement here shows BREEZLY skips the gate.
        EnginePlan plan = engine.tick(settings(SafeWalkMode.BREEZLY), player.build(), world, 1001L);
        // 0.5 halves the speed at an edge.
        assertEquals(0.5D, plan.getSlowdown());
        assertTrue(plan.isResetUseDelay());
        assertEquals(1, plan.getPlacements().size());
        assertPlacement(plan.getPlacements().get(0), pos(1, 0), pos(0, 0), Direction.EAST);

        // The top face of the block below is not a side face.
        player.hit = new BlockHit(new BlockPos(1, 62, 0), Direction.UP, new Vec3d(1.5D, 63.0D, 0.5D));
        plan = engine.tick(settings(SafeWalkMode.BREEZLY), player.build(), world, 1001L);
        assertEquals(0.5D, plan.getSlowdown());
        assertTrue(plan.getPlacements().isEmpty());

        // Back on the block, away from the edge, BREEZLY asks for nothing.
        player.x = 0.5D;
        assertIdle(engine.tick(settings(SafeWalkMode.BREEZLY), player.build(), world, 1001L));
    }

    @Test
    void placementsWaitFortyFiveMillisecondsAndResetForgetsEverything() {
        overEdgeEast();
        SafeWalkSettings settings = settings(SafeWalkMode.SCAFFOLD);
        engine.recordPlacement(1000L);
        // 44 ms after holds and 45 passes, so the gate is 45 ms with the bound included.
        assertTrue(placements(settings, 1044L).isEmpty());
        assertEquals(1, placements(settings, 1045L).size());

        // reset clears both tracked blocks and the last placement time, so a tick 1 ms later
        // places again.
        engine.reset();
        assertNull(engine.getCurrentBlock());
        assertNull(engine.getLastSolidBlock());
        assertEquals(1, placements(settings, 1001L).size());
    }

    @Test
    void reachToTheClickedBlockIsFiveBlocksFromTheEyes() {
        // The only block is below the air cell underfoot, so the support lies straight down and is
        // clicked on its UP face.
        solid.add(new BlockPos(1, 62, 0));
        player.x = 1.5D;
        // The block below's centre is 1.5 under the feet, so eye height 3.5 puts it exactly 5 away.
        player.eyeHeight = 3.5D;
        List<PlacementAction> placements = placements(settings(SafeWalkMode.SCAFFOLD), 0L);
        assertEquals(1, placements.size());
        assertPlacement(placements.get(0), pos(1, 0), new BlockPos(1, 62, 0), Direction.UP);

        // An eye at 67.75 against the centre at 62.5 gives 5.25, past the 5 limit.
        player.eyeHeight = 3.75D;
        assertTrue(placements(settings(SafeWalkMode.SCAFFOLD), 0L).isEmpty());
    }

    @Test
    void theNearestSupportWinsAndWestWinsATieWithEast() {
        solid.addAll(Arrays.asList(pos(0, 0), pos(2, 0)));
        // Support centres at x 0.5 and 2.5 are both 1.0 from x 1.5, and the west one wins the tie.
        player.x = 1.5D;
        assertPlacement(placements(settings(SafeWalkMode.SCAFFOLD), 0L).get(0), pos(1, 0), pos(0, 0), Direction.EAST);

        // At 1.6 the east centre is 0.9 away against 1.1, so (2, 63, 0) is clicked on its WEST
        // face.
        player.x = 1.6D;
        assertPlacement(placements(settings(SafeWalkMode.SCAFFOLD), 0L).get(0), pos(1, 0), pos(2, 0), Direction.WEST);
    }

    @Test
    void yawSelectsTheFacingQuadrant() {
        solid.add(pos(0, 0));
        player.forward = 1.0F;
        // Quadrants change at 45 degrees and wrap every 360, so 270 matches -90 and -180 matches
        // 180.
        float[] yaws = {0.0F, 44.0F, 46.0F, 90.0F, 180.0F, -90.0F, 270.0F, -180.0F};
        BlockPos[] ahead = {pos(0, 1), pos(0, 1), pos(-1, 0), pos(-1, 0), pos(0, -1), pos(1, 0), pos(1, 0), pos(0, -1)};
        for (int i = 0; i < yaws.length; i++) {
            // Standing on (0, 63, 0) with forward input, the cell ahead is the only gap within
            // range 1.
            player.yaw = yaws[i];
            List<PlacementAction> placements = placements(settings(SafeWalkMode.SCAFFOLD), 0L);
            assertEquals(1, placements.size(), "yaw " + yaws[i]);
            assertEquals(ahead[i], placements.get(0).getTargetPos(), "yaw " + yaws[i]);
        }
    }
}
