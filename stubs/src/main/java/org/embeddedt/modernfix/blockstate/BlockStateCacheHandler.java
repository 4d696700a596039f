// Stand-in for ModernFix (another mod), not its code: the synchronized per-state loop over Block.BLOCK_STATE_REGISTRY
// that BlockStateCacheInvalidateTransformer replaces.
package org.embeddedt.modernfix.blockstate;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.embeddedt.modernfix.duck.IBlockState;

public class BlockStateCacheHandler {
    private static final Object LOCK = new Object();

    public static void invalidateCache() {
        synchronized (LOCK) {
            for (BlockState state : Block.BLOCK_STATE_REGISTRY) {
                ((IBlockState) state).clearCache();
            }
        }
    }
}
