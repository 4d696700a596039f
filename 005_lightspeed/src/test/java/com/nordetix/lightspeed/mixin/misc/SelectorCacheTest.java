/*
 * Checks two caching mixins by calling their handler methods directly. The selector test drives
 * SelectorMixin through lookup, which plays the HEAD and RETURN injectors around
 * Selector.getPredicate. Each call records in a shared list whether the answer came from the cache
 * or the slow path, and that list's order is then compared with the expected sequence. The
 * property test runs inside MixinTestLoader with StateDefinitonMixin. It feeds each definition
 * through the constructor's return handler first, and only then asks the getProperty handler by
 * name.
 */
package com.nordetix.lightspeed.mixin.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.testing.MixinTestLoader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.renderer.block.model.multipart.Selector;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class SelectorCacheTest {
    /**
     * Lamp and rail both carry this same property instance, so the cache must keep their
     * predicates apart by definition and not by property.
     */
    static final BooleanProperty POWERED = BooleanProperty.create("powered");

    /** getPredicate as the two injectors weave it: HEAD may answer, else the original runs and RETURN stores it. */
    private static Predicate<BlockState> lookup(SelectorMixin cache, Selector selector, StateDefinition<Block, BlockState> definition, List<String> paths) {
        // A fresh cancellable callback for each call; when the HEAD handler has a predicate for
        // this definition it cancels the callback and sets it as the return value.
        CallbackInfoReturnable<Predicate<BlockState>> head = new CallbackInfoReturnable<>("getPredicate", true);
        cache.getPredicateHeadInjected(definition, head);
        if (head.isCancelled()) {
            paths.add("cache");
            return head.getReturnValue();
        }
        paths.add("slow");
        Predicate<BlockState> predicate = selector.getPredicate(definition);
        // The RETURN handler receives the computed predicate as its callback's return value, which
        // is how a later HEAD call can answer with the very same instance.
        cache.getPredicateReturnInjected(definition, new CallbackInfoReturnable<>("getPredicate", true, predicate));
        return predicate;
    }

    @Test
    void repeatedLookupComesFromTheCacheAndAnotherDefinitionFromTheSlowPath() {
        Selector selector = new Selector("powered", "true");
        SelectorMixin cache = new SelectorMixin();
        StateDefinition<Block, BlockState> lamp = block(POWERED).getStateDefinition();
        StateDefinition<Block, BlockState> rail = block(POWERED, IntegerProperty.create("shape", 0, 3)).getStateDefinition();
        List<String> paths = new ArrayList<>();

        // Trace: lamp misses then hits, rail misses as a new definition then hits, and lamp still
        // hits, giving slow, cache, slow, cache, cache; assertSame shows each hit hands back the
        // stored instance.
        Predicate<BlockState> lampPredicate = lookup(cache, selector, lamp, paths);
        assertSame(lampPredicate, lookup(cache, selector, lamp, paths));
        Predicate<BlockState> railPredicate = lookup(cache, selector, rail, paths);
        assertSame(railPredicate, lookup(cache, selector, rail, paths));
        assertSame(lampPredicate, lookup(cache, selector, lamp, paths));
        assertEquals(List.of("slow", "cache", "slow", "cache", "cache"), paths);
        // The rail predicate is a real one from the slow path: it accepts powered=true and rejects
        // powered=false.
        assertTrue(railPredicate.test(rail.any().setValue(POWERED, true)));
        assertFalse(railPredicate.test(rail.any().setValue(POWERED, false)));

        // After clearing, the next rail lookup takes the slow path again, at index 5, and stores
        // its predicate anew.
        cache.lightspeed$persistAndClearCache();
        lookup(cache, selector, rail, paths);
        // With the global switch off, HEAD does not answer even though rail was just stored, which
        // gives the slow entry at index 6; the finally turns the switch back on so later tests
        // find the cache enabled.
        GlobalCache.isEnabled = false;
        try {
            lookup(cache, selector, rail, paths);
        } finally {
            GlobalCache.isEnabled = true;
        }
        assertEquals(List.of("slow", "slow"), paths.subList(5, 7));
    }

    @Test
    void definitionsWithManyPropertiesAnswerNamesFromTheirCopy() throws Throwable {
        // The body looks up the mixin's handlers on StateDefinition by reflection, so it is run
        // through the test loader together with that mixin.
        MixinTestLoader.run(SelectorCacheTest.class, "lookUpProperties", StateDefinitonMixin.class);
    }

    static void lookUpProperties() throws Exception {
        Method init = StateDefinition.class.getDeclaredMethod("initReturnInjected", java.util.function.Function.class, Object.class,
                StateDefinition.Factory.class, java.util.Map.class, CallbackInfo.class);
        Method head = StateDefinition.class.getDeclaredMethod("getPropertyHeadInjected", String.class, CallbackInfoReturnable.class);
        Property<?>[] five = new Property<?>[5];
        for (int i = 0; i < five.length; i++) {
            five[i] = BooleanProperty.create("p" + i);
        }
        StateDefinition<Block, BlockState> many = block(five).getStateDefinition();
        StateDefinition<Block, BlockState> few = block(POWERED).getStateDefinition();
        for (StateDefinition<Block, BlockState> definition : List.of(many, few)) {
            // The constructor's RETURN handler runs on each definition before any name lookup; it
            // receives null for each constructor argument it is not given here.
            init.invoke(definition, null, null, null, null, new CallbackInfo("<init>", false));
        }
        CallbackInfoReturnable<Property<?>> known = new CallbackInfoReturnable<>("getProperty", true);
        // p3 is found among the five properties and answered with the same instance that was
        // registered.
        head.invoke(many, "p3", known);
        assertSame(five[3], known.getReturnValue());
        CallbackInfoReturnable<Property<?>> unknown = new CallbackInfoReturnable<>("getProperty", true);
        // An unknown name on a large definition is still answered by the handler: the callback is
        // cancelled and the result is null.
        head.invoke(many, "missing", unknown);
        assertTrue(unknown.isCancelled());
        assertNull(unknown.getReturnValue());
        CallbackInfoReturnable<Property<?>> small = new CallbackInfoReturnable<>("getProperty", true);
        head.invoke(few, "powered", small);
        assertFalse(small.isCancelled(), "fewer than five properties use the original lookup");
    }

    /**
     * Anonymous block whose state definition holds exactly the given properties; with none it has
     * a single state.
     */
    static Block block(Property<?>... properties) {
        return new Block() {
            @Override
            protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
                builder.add(properties);
            }
        };
    }
}
