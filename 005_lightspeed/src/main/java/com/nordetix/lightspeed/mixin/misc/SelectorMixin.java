/*
 * Memoizes the predicate that Selector.getPredicate returns for each state definition, but only
 * while GlobalCache.isEnabled is set. The HEAD hook answers from a one-entry slot, then from an
 * overflow map, and cancels the original only on a hit. The RETURN hook stores each result,
 * filling the slot first and sending later, different definitions to the overflow map. The first
 * store in a cycle registers this selector with GlobalCache, which may later call
 * lightspeed$persistAndClearCache to empty both stores and allow registration again.
 */
package com.nordetix.lightspeed.mixin.misc;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.interfaces.ICache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.client.renderer.block.model.multipart.Selector;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Selector.class)
public class SelectorMixin implements ICache {
    /**
     * Holds the state definition at index 0 and its predicate at index 1, published as one array
     * so a reader never pairs one key with another key's predicate.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Unique private volatile Object[] lightspeed$single;

    /**
     * Created only when a second, different state definition is stored; it stays null for
     * selectors asked about a single definition.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Unique private volatile Map<StateDefinition<Block, BlockState>, Predicate<BlockState>> lightspeed$overflow;

    /**
     * Read and written only under the instance lock, so GlobalCache.add runs once per fill cycle.
     */
    @Unique private boolean lightspeed$registered;

    @Inject(method = "getPredicate", at = @At("HEAD"), cancellable = true)
    public void getPredicateHeadInjected(
        StateDefinition<Block, BlockState> stateDefinition, CallbackInfoReturnable<Predicate<BlockState>> cir) {
        if (!GlobalCache.isEnabled) return;

        final Object[] single = lightspeed$single;
        // The comparison is by identity, so only the exact same StateDefinition object hits.
        // Reading the volatile field once into a local keeps the check and the read on the same
        // array even if a clear runs at the same time.
        if (single != null && single[0] == stateDefinition) {
            @SuppressWarnings("unchecked") final Predicate<BlockState> cached = (Predicate<BlockState>) single[1];
            cir.setReturnValue(cached);
            return;
        }

        final Map<StateDefinition<Block, BlockState>, Predicate<BlockState>> overflow = lightspeed$overflow;
        if (overflow != null) {
            final Predicate<BlockState> cached = overflow.get(stateDefinition);
            // On a miss cir is left untouched, so the original body runs and the RETURN hook
            // caches its result.
            if (cached != null) cir.setReturnValue(cached);
        }
    }

    @Inject(method = "getPredicate", at = @At("RETURN"))
    public void getPredicateReturnInjected(
        StateDefinition<Block, BlockState> stateDefinition, CallbackInfoReturnable<Predicate<BlockState>> cir) {
        if (!GlobalCache.isEnabled) return;

        final Predicate<BlockState> predicate = cir.getReturnValue();
        // Null results are never stored, and a null from the overflow map also counts as a miss,
        // so such calls are recomputed every time.
        if (predicate == null) return;

        // Already in the single-entry slot under the same state definition: nothing to do.
        final Object[] single = lightspeed$single;
        if (single != null && single[0] == stateDefinition) return;

        // Slow path only fires when the slot is empty or holds a different state definition.
        synchronized(this) {
            // The flag is checked again under the lock because it may have been switched off after
            // the unlocked check.
            if (!GlobalCache.isEnabled) return;
            if (!lightspeed$registered) {
                lightspeed$registered = true;
                GlobalCache.add(this);
            }
            final Object[] current = lightspeed$single;
            // Example: the first call with definition A fills the slot, and a later call with B
            // goes to the overflow map; A keeps the slot until the cache is cleared.
            if (current == null) {
                lightspeed$single = new Object[]{stateDefinition, predicate};
            } else if (current[0] != stateDefinition) {
                // The overflow map is a ConcurrentHashMap because the HEAD hook reads it without
                // the lock while puts happen here; it starts with capacity 4 since few definitions
                // are expected per selector.
                Map<StateDefinition<Block, BlockState>, Predicate<BlockState>> overflow = lightspeed$overflow;
                if (overflow == null) {
                    overflow = new ConcurrentHashMap<>(4);
                    lightspeed$overflow = overflow;
                }
                overflow.put(stateDefinition, predicate);
            }
        }
    }

    /**
     * Resetting the registered flag under the same lock means the next store adds this selector to
     * GlobalCache again.
     */
    @Override
    public void lightspeed$persistAndClearCache() {
        // Synchronized so clearing does not interleave with the insert on the return path.
        synchronized(this) {
            lightspeed$single = null;
            final Map<StateDefinition<Block, BlockState>, Predicate<BlockState>> overflow = lightspeed$overflow;
            if (overflow != null) {
                overflow.clear();
                lightspeed$overflow = null;
            }
            lightspeed$registered = false;
        }
    }
}
