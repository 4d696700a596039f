/*
 * Tests several block-state startup speedups. Each test body runs through MixinTestLoader together
 * with the mixins it exercises, and mostly calls the handler methods directly by name. The cases
 * cover growing an IdMapper without changing ids and enumerating state combinations in vanilla's
 * order. They also cover a lazily built properties codec that must behave like the eager one, and
 * presizing the block-state id map and the model map from the registered state count. The last
 * case takes client-sync registry snapshots and checks they match the original's result. The
 * shared static properties and block() build the test blocks.
 */
package com.nordetix.lightspeed.startup.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableSortedMap;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.JavaOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.nordetix.lightspeed.mixin.registry.IdMapperAccessor;
import com.nordetix.lightspeed.mixin.model.ModelManagerPreallocMixin;
import com.nordetix.lightspeed.mixin.registry.IdMapperCapacityMixin;
import com.nordetix.lightspeed.mixin.registry.NeoForgeBlockCallbacksMixin;
import com.nordetix.lightspeed.mixin.registry.RegistryManagerMixin;
import com.nordetix.lightspeed.mixin.registry.StateDefinitionConstructionMixin;
import com.nordetix.lightspeed.mixin.registry.StateDefinitionLazyCodecMixin;
import com.nordetix.lightspeed.testing.MixinTestLoader;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.Direction;
import net.minecraft.core.IdMapper;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.registries.GameData;
import net.neoforged.neoforge.registries.RegistryManager;
import net.neoforged.neoforge.registries.RegistrySnapshot;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class BlockStateSpeedupTest {
    enum Mode { SLOW, FAST }

    /**
     * Three directions, two booleans, three ages and two modes: 3 x 2 x 3 x 2 = 36 combinations
     * for the four together.
     */
    static final DirectionProperty FACING = DirectionProperty.create("facing", Direction.NORTH, Direction.EAST, Direction.SOUTH);
    static final BooleanProperty POWERED = BooleanProperty.create("powered");
    static final IntegerProperty AGE = IntegerProperty.create("age", 0, 2);
    static final EnumProperty<Mode> MODE = EnumProperty.create("mode", Mode.class);

    @Test
    void idMapperGrownToCapacityKeepsIds() throws Throwable {
        MixinTestLoader.run(BlockStateSpeedupTest.class, "growIdMapper", IdMapperCapacityMixin.class, IdMapperAccessor.class);
    }

    static void growIdMapper() {
        // Starts with room for 2, so the adds and the mapping at 5 go past it.
        IdMapper<String> mapper = new IdMapper<>(2);
        mapper.add("stone");
        mapper.add("dirt");
        // A direct mapping at 5 leaves ids 2 to 4 empty.
        mapper.addMapping("glass", 5);
        ((IdMapperCapacity) mapper).lightspeed$ensureCapacity(4096);
        ((IdMapperCapacity) mapper).lightspeed$ensureCapacity(-1);
        // After ensureCapacity with 4096 and with -1, the next add still takes 6, one past the
        // highest id, so neither call moved the id counter.
        mapper.add("sand");
        assertEquals(List.of(0, 1, 5, 6), Stream.of("stone", "dirt", "glass", "sand").map(mapper::getId).toList());
        assertEquals("glass", mapper.byId(5));
        assertNull(mapper.byId(3));
        assertEquals(4, mapper.size());
        List<?> idToT = ((IdMapperListAccess) mapper).lightspeed$getIdToT();
        // The id list has 7 slots, for ids 0 to 6, so growing the capacity did not pad it with
        // nulls up to 4096.
        assertEquals(7, idToT.size());
        assertSame("sand", idToT.get(6));
    }

    @Test
    void constructionYieldsEveryCombinationInVanillaOrder() throws Throwable {
        MixinTestLoader.run(BlockStateSpeedupTest.class, "enumerateStates", StateDefinitionConstructionMixin.class);
    }

    static void enumerateStates() throws Exception {
        StateDefinition<Block, BlockState> definition = block(FACING, POWERED, AGE, MODE).getStateDefinition();
        List<List<Object>> vanilla = new ArrayList<>();
        // Vanilla's order comes from getPossibleStates, each state written as name=value in
        // property order, so both sides compare as plain strings.
        for (BlockState state : definition.getPossibleStates()) {
            List<Object> row = new ArrayList<>();
            definition.getProperties().forEach(property -> row.add(property.getName() + "=" + state.getValue(property)));
            vanilla.add(row);
        }
        assertEquals(3 * 2 * 3 * 2, vanilla.size());
        // Throws if the handler ever falls back, so a pass proves the fast path produced all 36
        // rows itself.
        Operation<Void> noOriginal = args -> { throw new AssertionError("the original enumeration ran"); };
        assertEquals(vanilla, fastStates(definition, noOriginal));

        // No property: one empty combination. An exact-class mismatch hands the stream to the original.
        assertEquals(List.of(List.of()), fastStates(block().getStateDefinition(), noOriginal));
        // The trailing {} makes an anonymous subclass, so the property's class is not exactly
        // EnumProperty.
        EnumProperty<Mode> subclassed = new EnumProperty<>("mode", Mode.class, List.of(Mode.values())) {};
        AtomicInteger originals = new AtomicInteger();
        // The fallback returns null and produces no rows, so the empty list and the count of 1
        // show the handler deferred entirely.
        assertEquals(List.of(), fastStates(block(POWERED, subclassed).getStateDefinition(), args -> {
            originals.incrementAndGet();
            return null;
        }));
        assertEquals(1, originals.get());
    }

    private static List<List<Object>> fastStates(StateDefinition<Block, BlockState> definition, Operation<Void> original) throws Exception {
        // The handler is private on StateDefinition. The stream passed in is empty, so any rows
        // come from the handler's own enumeration, which reports each combination through the
        // consumer as property/value pairs.
        Method handler = StateDefinition.class.getDeclaredMethod("lightspeed$enumerateStates", Stream.class, Consumer.class, Operation.class);
        handler.setAccessible(true);
        List<List<Object>> states = new ArrayList<>();
        Consumer<List<Pair<Property<?>, Comparable<?>>>> callback = list -> states.add(
                list.stream().map(pair -> (Object) (pair.getFirst().getName() + "=" + pair.getSecond())).toList());
        handler.invoke(definition, Stream.empty(), callback, original);
        return states;
    }

    @Test
    void lazyCodecReadsAndWritesAsTheEagerOne() throws Throwable {
        MixinTestLoader.run(BlockStateSpeedupTest.class, "compareCodecs", StateDefinitionLazyCodecMixin.class);
    }

    @SuppressWarnings("unchecked")
    static void compareCodecs() throws Exception {
        Block block = block(FACING, POWERED, AGE);
        StateDefinition<Block, BlockState> definition = block.getStateDefinition();
        Field codecField = StateHolder.class.getDeclaredField("propertiesCodec");
        codecField.setAccessible(true);
        // The eager codec that vanilla stored on the default state is the reference for every
        // comparison.
        MapCodec<BlockState> eager = (MapCodec<BlockState>) codecField.get(block.defaultBlockState());
        // Sorted by name: age, facing, powered.
        ImmutableSortedMap.Builder<String, Property<?>> byName = ImmutableSortedMap.naturalOrder();
        definition.getProperties().forEach(property -> byName.put(property.getName(), property));
        AtomicInteger materialized = new AtomicInteger();
        StateCodecResolver resolver = new StateCodecResolver() {
            @Override
            public <S2 extends StateHolder<?, S2>> MapCodec<S2> lightspeed$materializePropertiesCodec(
                    ImmutableSortedMap<String, Property<?>> properties, Supplier<S2> defaultState) {
                // The first materialization fails; later ones delegate to the definition, cast to
                // StateCodecResolver.
                if (materialized.incrementAndGet() == 1) {
                    throw new IllegalStateException("not yet");
                }
                return ((StateCodecResolver) definition).lightspeed$materializePropertiesCodec(properties, defaultState);
            }
        };
        LazyStatePropertiesCodec<BlockState> lazy = new LazyStatePropertiesCodec<>(byName.build(), block::defaultBlockState, resolver);
        JavaOps ops = JavaOps.INSTANCE;
        // keys forces materialization, and the first failure reaches the caller; the later
        // successful calls show the lazy codec did not keep that failure.
        assertThrows(IllegalStateException.class, () -> lazy.keys(ops));

        BlockState state = block.defaultBlockState().setValue(FACING, Direction.SOUTH).setValue(AGE, 2);
        // Facing is set to south and age to 2, while powered keeps the default state's true;
        // JavaOps writes each value as its serialized string.
        Object written = lazy.encode(state, ops, ops.mapBuilder()).build(null).result().orElseThrow();
        assertEquals(Map.of("age", "2", "facing", "south", "powered", "true"), written);
        assertEquals(eager.encode(state, ops, ops.mapBuilder()).build(null).result(), lazy.encode(state, ops, ops.mapBuilder()).build(null).result());
        assertEquals(eager.keys(ops).toList(), lazy.keys(ops).toList());
        // A partial map, an out-of-range age and an empty map: each decodes to a state, and both
        // codecs give the very same instance.
        for (Map<Object, Object> input : List.of(Map.<Object, Object>of("facing", "east", "powered", "false"), Map.<Object, Object>of("age", "9"), Map.of())) {
            MapLike<Object> map = MapLike.forMap(input, ops);
            assertSame(eager.decode(ops, map).result().orElseThrow(), lazy.decode(ops, map).result().orElseThrow());
        }
        // Decoding what was written gives back the original state.
        assertSame(state, lazy.decode(ops, MapLike.forMap((Map<Object, Object>) written, ops)).result().orElseThrow());
        assertEquals(2, materialized.get(), "materialized once after the failed try");
    }

    @Test
    void registeredStateCountPresizesTheIdMapperAndTheModelMap() throws Throwable {
        MixinTestLoader.run(BlockStateSpeedupTest.class, "presize", IdMapperCapacityMixin.class, ModelManagerPreallocMixin.class);
    }

    static void presize() throws Throwable {
        // Two states so far, few enough that the model map stays the original's.
        BuiltInRegistries.BLOCK.register(id("lamp"), block(POWERED));
        List<IdentityHashMap<BlockState, BakedModel>> originals = new ArrayList<>();
        // Each call to the original is recorded, so the list's size shows whether the handler used
        // it.
        Operation<IdentityHashMap<BlockState, BakedModel>> original = args -> {
            IdentityHashMap<BlockState, BakedModel> map = new IdentityHashMap<>();
            originals.add(map);
            return map;
        };
        ModelManager models = new ModelManager();
        Object small = MixinTestLoader.call(models, "lightspeed$presizeBlockStateModelMap", original);
        assertSame(originals.get(0), small, "32 states or fewer keep the original map");
        // 3 x 2 x 16 x 16 states more: the model map is presized instead of the original, the id map grown for all.
        BuiltInRegistries.BLOCK.register(id("panel"), block(FACING, POWERED, IntegerProperty.create("level", 0, 15), IntegerProperty.create("power", 0, 15)));
        assertEquals(Map.of(), MixinTestLoader.call(models, "lightspeed$presizeBlockStateModelMap", original));
        assertEquals(1, originals.size());

        Field field = IdMapper.class.getDeclaredField("tToId");
        field.setAccessible(true);
        Object tToId = field.get(GameData.getBlockStateIDMap());
        Field keys = Reference2IntOpenHashMap.class.getDeclaredField("key");
        keys.setAccessible(true);
        // Before the bake callback, the id map's key table is smaller than 1538 / 0.75, about 2051
        // slots, which is what every state needs under a 0.75 load factor.
        assertTrue(((Object[]) keys.get(tToId)).length < 1538 / 0.75);
        // Running the bake handler on the block registry grows that table past the mark.
        MixinTestLoader.call(new NeoForgeBlockCallbacksMixin() { }, "lightspeed$preallocateBlockStateIds", BuiltInRegistries.BLOCK,
                new CallbackInfo("onBake", false));
        assertTrue(((Object[]) keys.get(tToId)).length > 1538 / 0.75, "room for every state without a rehash");
    }

    @Test
    void syncSnapshotsAreTakenInParallelAsTheOriginalTakesThem() throws Throwable {
        MixinTestLoader.run(BlockStateSpeedupTest.class, "takeSnapshots", RegistryManagerMixin.class);
    }

    static void takeSnapshots() throws Throwable {
        // Created with false and registered in the root registry; the sync snapshot must leave it
        // out.
        Registry<Block> local = new Registry<>(ResourceKey.createRegistryKey(id("local")), false);
        BuiltInRegistries.REGISTRY.register(id("local"), local);
        // Even indices go to the local registry and odd ones to the block registry, 20 each.
        for (int i = 0; i < 40; i++) {
            (i % 2 == 0 ? local : BuiltInRegistries.BLOCK).register(id("block_" + i), block());
        }
        Map<RegistryManager.SnapshotType, CallbackInfoReturnable<Map<ResourceLocation, RegistrySnapshot>>> taken = new EnumMap<>(RegistryManager.SnapshotType.class);
        // Each snapshot type gets its own cancellable callback; only a type the handler answers
        // itself ends up cancelled with a return value.
        for (RegistryManager.SnapshotType type : RegistryManager.SnapshotType.values()) {
            taken.put(type, new CallbackInfoReturnable<>("takeSnapshot", true));
            MixinTestLoader.call(RegistryManager.class, "lightspeed$parallelTakeSnapshot", type, taken.get(type));
        }
        Map<ResourceLocation, RegistrySnapshot> sync = taken.get(RegistryManager.SnapshotType.SYNC_TO_CLIENT).getReturnValue();
        // Equal to the original's snapshot and of class HashMap; map equality alone would not
        // compare the class.
        assertEquals(RegistryManager.takeSnapshot(RegistryManager.SnapshotType.SYNC_TO_CLIENT), sync);
        assertEquals(HashMap.class, sync.getClass());
        assertFalse(sync.containsKey(id("local")), "a registry that does not sync is left out");
        assertFalse(taken.get(RegistryManager.SnapshotType.FULL).isCancelled(), "a full snapshot is the original's");
    }

    private static ResourceLocation id(String path) {
        // All test ids share the test namespace.
        return ResourceLocation.fromNamespaceAndPath("test", path);
    }

    static Block block(Property<?>... properties) {
        return new Block() {
            @Override
            protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
                builder.add(properties);
            }
        };
    }
}
