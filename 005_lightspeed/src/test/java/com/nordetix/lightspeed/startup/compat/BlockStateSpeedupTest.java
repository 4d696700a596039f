package com.nordetix.lightspeed.startup.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import com.nordetix.lightspeed.mixin.registry.IdMapperCapacityMixin;
import com.nordetix.lightspeed.mixin.registry.StateDefinitionConstructionMixin;
import com.nordetix.lightspeed.mixin.registry.StateDefinitionLazyCodecMixin;
import com.nordetix.lightspeed.testing.MixinTestLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.Direction;
import net.minecraft.core.IdMapper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

import org.junit.jupiter.api.Test;

class BlockStateSpeedupTest {
    enum Mode { SLOW, FAST }

    static final DirectionProperty FACING = DirectionProperty.create("facing", Direction.NORTH, Direction.EAST, Direction.SOUTH);
    static final BooleanProperty POWERED = BooleanProperty.create("powered");
    static final IntegerProperty AGE = IntegerProperty.create("age", 0, 2);
    static final EnumProperty<Mode> MODE = EnumProperty.create("mode", Mode.class);

    @Test
    void idMapperGrownToCapacityKeepsIds() throws Throwable {
        MixinTestLoader.run(BlockStateSpeedupTest.class, "growIdMapper", IdMapperCapacityMixin.class, IdMapperAccessor.class);
    }

    static void growIdMapper() {
        IdMapper<String> mapper = new IdMapper<>(2);
        mapper.add("stone");
        mapper.add("dirt");
        mapper.addMapping("glass", 5);
        ((IdMapperCapacity) mapper).lightspeed$ensureCapacity(4096);
        ((IdMapperCapacity) mapper).lightspeed$ensureCapacity(-1);
        mapper.add("sand");
        assertEquals(List.of(0, 1, 5, 6), Stream.of("stone", "dirt", "glass", "sand").map(mapper::getId).toList());
        assertEquals("glass", mapper.byId(5));
        assertNull(mapper.byId(3));
        assertEquals(4, mapper.size());
        List<?> idToT = ((IdMapperListAccess) mapper).lightspeed$getIdToT();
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
        for (BlockState state : definition.getPossibleStates()) {
            List<Object> row = new ArrayList<>();
            definition.getProperties().forEach(property -> row.add(property.getName() + "=" + state.getValue(property)));
            vanilla.add(row);
        }
        assertEquals(3 * 2 * 3 * 2, vanilla.size());
        Operation<Void> noOriginal = args -> { throw new AssertionError("the original enumeration ran"); };
        assertEquals(vanilla, fastStates(definition, noOriginal));

        // No property: one empty combination. An exact-class mismatch hands the stream to the original.
        assertEquals(List.of(List.of()), fastStates(block().getStateDefinition(), noOriginal));
        EnumProperty<Mode> subclassed = new EnumProperty<>("mode", Mode.class, List.of(Mode.values())) {};
        AtomicInteger originals = new AtomicInteger();
        assertEquals(List.of(), fastStates(block(POWERED, subclassed).getStateDefinition(), args -> {
            originals.incrementAndGet();
            return null;
        }));
        assertEquals(1, originals.get());
    }

    private static List<List<Object>> fastStates(StateDefinition<Block, BlockState> definition, Operation<Void> original) throws Exception {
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
        MapCodec<BlockState> eager = (MapCodec<BlockState>) codecField.get(block.defaultBlockState());
        ImmutableSortedMap.Builder<String, Property<?>> byName = ImmutableSortedMap.naturalOrder();
        definition.getProperties().forEach(property -> byName.put(property.getName(), property));
        AtomicInteger materialized = new AtomicInteger();
        StateCodecResolver resolver = new StateCodecResolver() {
            @Override
            public <S2 extends StateHolder<?, S2>> MapCodec<S2> lightspeed$materializePropertiesCodec(
                    ImmutableSortedMap<String, Property<?>> properties, Supplier<S2> defaultState) {
                if (materialized.incrementAndGet() == 1) {
                    throw new IllegalStateException("not yet");
                }
                return ((StateCodecResolver) definition).lightspeed$materializePropertiesCodec(properties, defaultState);
            }
        };
        LazyStatePropertiesCodec<BlockState> lazy = new LazyStatePropertiesCodec<>(byName.build(), block::defaultBlockState, resolver);
        JavaOps ops = JavaOps.INSTANCE;
        assertThrows(IllegalStateException.class, () -> lazy.keys(ops));

        BlockState state = block.defaultBlockState().setValue(FACING, Direction.SOUTH).setValue(AGE, 2);
        Object written = lazy.encode(state, ops, ops.mapBuilder()).build(null).result().orElseThrow();
        assertEquals(Map.of("age", "2", "facing", "south", "powered", "true"), written);
        assertEquals(eager.encode(state, ops, ops.mapBuilder()).build(null).result(), lazy.encode(state, ops, ops.mapBuilder()).build(null).result());
        assertEquals(eager.keys(ops).toList(), lazy.keys(ops).toList());
        for (Map<Object, Object> input : List.of(Map.<Object, Object>of("facing", "east", "powered", "false"), Map.<Object, Object>of("age", "9"), Map.of())) {
            MapLike<Object> map = MapLike.forMap(input, ops);
            assertSame(eager.decode(ops, map).result().orElseThrow(), lazy.decode(ops, map).result().orElseThrow());
        }
        assertSame(state, lazy.decode(ops, MapLike.forMap((Map<Object, Object>) written, ops)).result().orElseThrow());
        assertEquals(2, materialized.get(), "materialized once after the failed try");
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
