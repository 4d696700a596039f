/*
 * Loads this class through MixinTestLoader with the listed accessor and mixin classes merged in,
 * then runs woven. That method compares each mod routine with the plain game routine on the same
 * input. It covers shape optimising, the bit-set union, block-state id preallocation, the parallel
 * client-sync snapshot, state enumeration, the lazy properties codec and the multipart selector
 * predicate cache. Injector methods are called directly with hand-made callback objects, the way
 * the merged code would call them.
 */
package com.nordetix.lightspeed.example;

import com.google.common.collect.ImmutableSortedMap;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.JavaOps;
import com.mojang.serialization.MapLike;
import com.nordetix.lightspeed.geometry.voxel.BitSetVoxelUnion;
import com.nordetix.lightspeed.geometry.voxel.FastVoxelOptimize;
import com.nordetix.lightspeed.mixin.misc.SelectorMixin;
import com.nordetix.lightspeed.mixin.registry.IdMapperAccessor;
import com.nordetix.lightspeed.mixin.registry.IdMapperCapacityMixin;
import com.nordetix.lightspeed.mixin.registry.RegistryManagerMixin;
import com.nordetix.lightspeed.mixin.registry.StateDefinitionConstructionMixin;
import com.nordetix.lightspeed.mixin.registry.StateDefinitionLazyCodecMixin;
import com.nordetix.lightspeed.mixin.shape.ArrayVoxelShapeAccess;
import com.nordetix.lightspeed.mixin.shape.BitSetVoxelStorageAccess;
import com.nordetix.lightspeed.startup.compat.IdMapperCapacity;
import com.nordetix.lightspeed.startup.compat.LazyStatePropertiesCodec;
import com.nordetix.lightspeed.startup.compat.StateCodecResolver;
import com.nordetix.lightspeed.testing.MixinTestLoader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.client.renderer.block.model.multipart.Selector;
import net.minecraft.core.Direction;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CubePointRange;
import net.minecraft.world.phys.shapes.IndexMerger;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.registries.GameData;
import net.neoforged.neoforge.registries.RegistryManager;
import net.neoforged.neoforge.registries.RegistrySnapshot;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The registry and shape speed-ups on the host stand-ins, with the accessor and mixin members merged in as the Mixin runtime
 * would (the tests' MixinTestLoader; injectors are called as the woven methods would call them).
 */
final class RegistryShapesRun {
    /**
     * FACING has 4 values, POWERED 2 and POWER 16, so a block with POWER and FACING has 16 × 4 =
     * 64 states.
     */
    static final DirectionProperty FACING = DirectionProperty.create("facing", Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
    static final BooleanProperty POWERED = BooleanProperty.create("powered");
    static final IntegerProperty POWER = IntegerProperty.create("power", 0, 15);

    private RegistryShapesRun() {
    }

    static void run() throws Throwable {
        // woven must run through the loader: its casts to the accessor interfaces and its
        // reflective lookups of merged members only succeed on the merged classes.
        MixinTestLoader.run(RegistryShapesRun.class, "woven", BitSetVoxelStorageAccess.class, ArrayVoxelShapeAccess.class,
                IdMapperCapacityMixin.class, IdMapperAccessor.class, StateDefinitionConstructionMixin.class, StateDefinitionLazyCodecMixin.class);
    }

    static void woven() throws Exception {
        System.out.println("[registry/shapes] voxel shapes:");
        VoxelShape shape = Shapes.empty();
        for (VoxelShape box : List.of(Shapes.box(0, 0, 0, 1, 0.5, 1), Shapes.box(0, 0.5, 0, 0.5, 1, 1), Shapes.box(0.25, 0.25, 0.25, 0.75, 0.75, 0.75))) {
            // Starting from the empty shape, each box is OR-joined unoptimised, so the result
            // keeps every box's cell boundaries for the optimisers to merge.
            shape = Shapes.joinUnoptimized(shape, box, BooleanOp.OR);
        }
        VoxelShape fast = FastVoxelOptimize.optimize(shape);
        System.out.println("  three boxes joined: " + shape);
        // A NOT_SAME join is empty only where both shapes cover exactly the same space.
        System.out.println("  FastVoxelOptimize:  " + fast + ", same space as the plain optimize: "
                + Shapes.joinUnoptimized(fast, shape.optimize(), BooleanOp.NOT_SAME).isEmpty());
        BitSetDiscreteVoxelShape left = new BitSetDiscreteVoxelShape(4, 4, 4);
        BitSetDiscreteVoxelShape right = new BitSetDiscreteVoxelShape(4, 4, 4);
        for (int i = 0; i < 4; i++) {
            left.fill(i, 0, i);
            // Left fills (i, 0, i) and right fills (3 − i, 3, i): at i = 0 these are (0,0,0) and
            // (3,3,0). Each set has 4 cells and they never share a y, so the union has 8.
            right.fill(3 - i, 3, i);
        }
        // Both ranges are the same 4-point range, so the merger lines the indexes up one to one,
        // and it is used for all three axes.
        IndexMerger quarters = Shapes.createIndexMerger(new CubePointRange(4), new CubePointRange(4), true, true);
        BitSetDiscreteVoxelShape union = new BitSetDiscreteVoxelShape(4, 4, 4);
        // Minimums start at MAX_VALUE and maximums at MIN_VALUE, so the first filled cell replaces
        // all six.
        int[] bounds = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        // The boolean tells whether the fast path took the operation; the cell count and BitSet
        // comparison show the result either way.
        boolean handled = BitSetVoxelUnion.fill(left, right, union, quarters, quarters, quarters, BooleanOp.OR, bounds);
        BitSetDiscreteVoxelShape plain = BitSetDiscreteVoxelShape.join(left, right, quarters, quarters, quarters, BooleanOp.OR);
        System.out.println("  BitSetVoxelUnion.fill handled " + handled + ": " + ((BitSetVoxelStorageAccess) union).lightspeed$storage().cardinality()
                + " cells, same as the plain join: " + ((BitSetVoxelStorageAccess) union).lightspeed$storage().equals(((BitSetVoxelStorageAccess) plain).lightspeed$storage())
);

        System.out.println("[registry/shapes] registries:");
        Block lamp = block(POWERED);
        Block wire = block(POWER, FACING);
        BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("example", "lamp"), lamp);
        BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("example", "wire"), wire);
        // The printed id of wire's state 63, its last of 64, and the id list size show that
        // preallocation kept the order in which states are added.
        IdMapper<BlockState> ids = GameData.getBlockStateIDMap();
        int total = 0;
        // Sums states over every registered block, including the 2 of lamp and 64 of wire.
        for (Block block : BuiltInRegistries.BLOCK) {
            total += block.getStateDefinition().getPossibleStates().size();
        }
        // What NeoForgeBlockCallbacksMixin does before the block registry's bake fills the id map.
        ((IdMapperCapacity) ids).lightspeed$ensureCapacity(total);
        for (Block block : BuiltInRegistries.BLOCK) {
            // Ids follow add order: block registry order, then each block's state order.
            block.getStateDefinition().getPossibleStates().forEach(ids::add);
        }
        System.out.println("  block-state ids preallocated for " + total + " states; wire's last state has id "
                + ids.getId(wire.getStateDefinition().getPossibleStates().get(63)) + ", id list size " + ((IdMapperAccessor) ids).lightspeed$getIdToT().size());
        // The injector is private and static, hence setAccessible and the null receiver. The
        // callback is cancellable and receives the snapshot as its return value.
        Method parallel = RegistryManagerMixin.class.getDeclaredMethod("lightspeed$parallelTakeSnapshot", RegistryManager.SnapshotType.class, CallbackInfoReturnable.class);
        parallel.setAccessible(true);
        CallbackInfoReturnable<Map<ResourceLocation, RegistrySnapshot>> snapshot = new CallbackInfoReturnable<>("takeSnapshot", true);
        parallel.invoke(null, RegistryManager.SnapshotType.SYNC_TO_CLIENT, snapshot);
        // The parallel result must equal the host's own takeSnapshot for the same type.
        System.out.println("  parallel client-sync snapshot: " + snapshot.getReturnValue() + ", same as the host's: "
                + snapshot.getReturnValue().equals(RegistryManager.takeSnapshot(RegistryManager.SnapshotType.SYNC_TO_CLIENT)));

        System.out.println("[registry/shapes] block states:");
        StateDefinition<Block, BlockState> definition = wire.getStateDefinition();
        // lightspeed$enumerateStates is a private member merged into StateDefinition, so it is
        // only found on the merged class.
        Method enumerate = StateDefinition.class.getDeclaredMethod("lightspeed$enumerateStates", Stream.class, Consumer.class, Operation.class);
        enumerate.setAccessible(true);
        List<String> combinations = new ArrayList<>();
        Consumer<List<Pair<Property<?>, Comparable<?>>>> callback = list -> combinations.add(list.stream().map(pair -> pair.getFirst().getName() + "=" + pair.getSecond()).toList().toString());
        // Given an empty stream and an original operation that does nothing, the callback records
        // each combination as a list of name=value strings.
        enumerate.invoke(definition, Stream.empty(), callback, (Operation<Void>) args -> null);
        // The host's states are rendered the same way, property by property, so list equality
        // checks both the 64 combinations and their order.
        System.out.println("  odometer enumeration: " + combinations.size() + " combinations, first " + combinations.get(0)
                + ", same order as the host's states: " + combinations.equals(definition.getPossibleStates().stream()
                        .map(state -> definition.getProperties().stream().map(p -> p.getName() + "=" + state.getValue(p)).toList().toString()).toList()));
        ImmutableSortedMap.Builder<String, Property<?>> byName = ImmutableSortedMap.naturalOrder();
        // The sorted map orders properties by name: facing, then power.
        definition.getProperties().forEach(property -> byName.put(property.getName(), property));
        // The definition is cast to StateCodecResolver, an interface merged into StateDefinition,
        // to resolve decoded values to states.
        LazyStatePropertiesCodec<BlockState> codec = new LazyStatePropertiesCodec<>(byName.build(), wire::defaultBlockState, (StateCodecResolver) definition);
        BlockState state = wire.defaultBlockState().setValue(POWER, 7).setValue(FACING, Direction.WEST);
        // build(null) gives the map with no prefix; orElseThrow fails the run on an encode error.
        Object written = codec.encode(state, JavaOps.INSTANCE, JavaOps.INSTANCE.mapBuilder()).build(null).result().orElseThrow();
        @SuppressWarnings("unchecked")
        BlockState read = codec.decode(JavaOps.INSTANCE, MapLike.forMap((Map<Object, Object>) written, JavaOps.INSTANCE)).result().orElseThrow();
        // Block states are canonical per definition, so == shows that decoding returned the very
        // same instance.
        System.out.println("  lazy properties codec wrote " + written + " and read back the same state: " + (read == state));

        SelectorMixin cache = new SelectorMixin();
        Selector selector = new Selector("powered", "true");
        List<String> paths = new ArrayList<>();
        // lamp is looked up three times around one lookup on a different block's definition.
        for (Block block : List.of(lamp, lamp, block(POWERED, POWER), lamp)) {
            CallbackInfoReturnable<Predicate<BlockState>> head = new CallbackInfoReturnable<>("getPredicate", true);
            // The head injector cancels the callback when it already has a predicate for this
            // definition.
            cache.getPredicateHeadInjected(block.getStateDefinition(), head);
            if (head.isCancelled()) {
                paths.add("cache");
            } else {
                paths.add("slow");
                // On a miss, the host's selector predicate is handed to the return injector, as
                // the woven method's return would do, so the cache can store it.
                cache.getPredicateReturnInjected(block.getStateDefinition(),
                        new CallbackInfoReturnable<>("getPredicate", true, selector.getPredicate(block.getStateDefinition())));
            }
        }
        System.out.println("  multipart selector lookups (lamp, lamp, other block, lamp): " + paths);
    }

    private static Block block(Property<?>... properties) {
        // The anonymous subclass adds the given properties when the block builds its state
        // definition.
        return new Block() {
            @Override
            protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
                builder.add(properties);
            }
        };
    }
}
