// Stands in for the game client's tick handler, which is not rebuilt here: it keeps a small world
// of its own, walks the player east over the edge of a floor, and applies each tick's plan.
// Run: java -cp target/classes examples/SafeWalkExample.java [SCAFFOLD|FORWARD|SNEAK|NODELAY|BREEZLY]
import java.util.HashSet;
import java.util.Set;

import ru.welrevex.core.config.SafeWalkMode;
import ru.welrevex.core.config.SafeWalkSettings;
import ru.welrevex.core.engine.BlockHit;
import ru.welrevex.core.engine.BlockPos;
import ru.welrevex.core.engine.Direction;
import ru.welrevex.core.engine.EnginePlan;
import ru.welrevex.core.engine.PlacementAction;
import ru.welrevex.core.engine.PlayerSnapshot;
import ru.welrevex.core.engine.SafeWalkEngine;
import ru.welrevex.core.engine.Vec3d;
import ru.welrevex.core.engine.WorldView;

public class SafeWalkExample {
    public static void main(String[] args) {
        SafeWalkSettings settings = new SafeWalkSettings();
        settings.setMode(SafeWalkMode.valueOf(args.length > 0 ? args[0].toUpperCase() : "SCAFFOLD"));
        settings.setEnabled(true);

        // A floor from x 0 to 4 at y 63; east of (4, 63, 0) is the edge.
        Set<BlockPos> solid = new HashSet<>();
        for (int x = 0; x <= 4; x++) {
            solid.add(new BlockPos(x, 63, 0));
        }
        WorldView world = new WorldView() {
            public boolean isReplaceable(BlockPos pos) {
                return !solid.contains(pos);
            }

            public boolean isSolid(BlockPos pos) {
                return solid.contains(pos);
            }
        };
        // The crosshair rests on the east face of the floor's last block, looking over the edge.
        BlockHit crosshair = new BlockHit(new BlockPos(4, 63, 0), Direction.EAST, new Vec3d(5.0D, 63.5D, 0.5D));

        SafeWalkEngine engine = new SafeWalkEngine();
        double x = 3.5D;
        double step = 0.3D;
        for (int tick = 1; tick <= 8 && settings.isEnabled(); tick++) {
            long now = tick * 50L;
            // Walking forward with yaw -90 faces east.
            PlayerSnapshot player = new PlayerSnapshot(x, 64.0D, 0.5D, 64.0D, step, 0.0D, 0.0D, 1.62D,
                    1.0F, 0.0F, -90.0F, true, false, true, true, crosshair);
            EnginePlan plan = engine.tick(settings, player, world, now);
            System.out.printf("tick %d x=%.2f autoDisable=%b sneak=%b resetUseDelay=%b slowdown=%.1f%n",
                    tick, x, plan.isAutoDisable(), plan.isSneak(), plan.isResetUseDelay(), plan.getSlowdown());

            if (plan.isAutoDisable()) {
                settings.setEnabled(false);
            }
            for (PlacementAction action : plan.getPlacements()) {
                System.out.println("  place " + action.getTargetPos() + " clicking " + action.getClickedPos() + " " + action.getSide());
                solid.add(action.getTargetPos());
                engine.recordPlacement(now);
            }
            // Sneaking holds the player at the edge; otherwise it moves on at the planned speed.
            if (!plan.isSneak()) {
                x += step * plan.getSlowdown();
            }
        }
    }
}
