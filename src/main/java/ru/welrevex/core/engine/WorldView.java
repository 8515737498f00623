package ru.welrevex.core.engine;

/**
 * The engine treats these two checks separately; a position may fail both.
 */
public interface WorldView {
    boolean isReplaceable(BlockPos pos);

    boolean isSolid(BlockPos pos);
}
