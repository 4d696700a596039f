package com.nordetix.lightspeed.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.DataResult;
import com.nordetix.lightspeed.client.model.ModelKeySet;
import com.nordetix.lightspeed.client.model.ModelVariantTable;
import com.nordetix.lightspeed.startup.bootstrap.BootstrapTransformationService;
import com.nordetix.lightspeed.startup.bootstrap.ModelKeySetTransformer;
import com.nordetix.lightspeed.startup.bootstrap.transform.BlockStateCacheInvalidateTransformer;
import com.nordetix.lightspeed.startup.bootstrap.transform.BlockStateIdMapper121Transformer;
import com.nordetix.lightspeed.startup.bootstrap.transform.compat.DeduplicatorTransformer;
import com.nordetix.lightspeed.startup.bootstrap.transform.compat.ModelBakeEventHelperTransformer;
import com.nordetix.lightspeed.startup.bootstrap.transform.compat.ModelLocationBuilderTransformer;
import com.nordetix.lightspeed.startup.bootstrap.transform.compat.PackResourcesCacheEngineTransformer;
import com.nordetix.lightspeed.startup.bootstrap.transform.compat.StateVariantTransformer;
import com.nordetix.lightspeed.startup.bootstrap.transform.minecraft.ResourceLocationHashTransformer;
import com.nordetix.lightspeed.startup.bootstrap.transform.minecraft.StitcherComparatorTransformer;
import com.nordetix.lightspeed.startup.client.ModelVariantGeneratorSupport;
import com.nordetix.lightspeed.startup.compat.BlockStateCacheInvalidateSupport;
import com.nordetix.lightspeed.startup.compat.ResourceLocationLookupSupport;

import cpw.mods.modlauncher.api.ITransformer;

import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.Stitcher;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import org.embeddedt.modernfix.duck.IBlockState;
import org.embeddedt.modernfix.neoforge.dynresources.ModelBakeEventHelper;
import org.embeddedt.modernfix.neoforge.dynresources.ModelLocationBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.tree.ClassNode;

/** Each transformer applied to a stand-in of its target as ModLauncher would, then the patched class called. */
class LaunchTransformersTest {
    private static final BooleanProperty LIT = BooleanProperty.create("lit");
    private static final BooleanProperty OPEN = BooleanProperty.create("open");
    /**
     * LIT and OPEN have two values each and AGE three (0 to 2), which fixes the variant counts
     * checked below.
     */
    private static final IntegerProperty AGE = IntegerProperty.create("age", 0, 2);

    /** Reads the stand-in, votes and transforms, checks that it changed, and defines the result. */
    private static Class<?> patched(ITransformer<?> transformer, String className) {
        // A fresh node per call; before is written ahead of apply because a transformer may edit
        // the node in place.
        ClassNode node = TransformerRun.read(className);
        byte[] before = TransformerRun.write(node);
        byte[] after = TransformerRun.write(TransformerRun.apply(transformer, node));
        // A transformer that votes other than YES for its target, or changes nothing, fails here.
        assertFalse(Arrays.equals(before, after), className + " unchanged");
        return TransformerRun.define(className, after);
    }

    /**
     * Takes the first declared method of owner with that name and argument count. Parameter types
     * are not checked, so overloads of equal count are picked in getDeclaredMethods order, and
     * inherited methods are not searched. Pass null as target for static methods; primitive
     * arguments go boxed and invoke unboxes them.
     */
    private static Object call(Class<?> owner, Object target, String name, Object... args) throws Exception {
        for (Method method : owner.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            method.setAccessible(true);
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Rethrows the method's own exception so assertThrows sees it; a cause that is an
                // Error stays wrapped in InvocationTargetException.
                throw e.getCause() instanceof Exception cause ? cause : e;
            }
        }
        // Reached only when no declared method matched both name and count.
        throw new NoSuchMethodException(name);
    }

    /**
     * An anonymous Block whose state definition holds the given properties in order; with none it
     * has a single state.
     */
    private static Block block(Property<?>... properties) {
        return new Block() {
            @Override
            protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
                builder.add(properties);
            }
        };
    }

    private static ResourceLocation id(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    @Test
    void resourceLocationCachesItsHashAndChecksCharsInTheTables() throws Exception {
        Class<?> location = patched(new ResourceLocationHashTransformer(), "net.minecraft.resources.ResourceLocation");
        Object id = call(location, null, "fromNamespaceAndPath", "lightspeed", "textures/block/stone.png");
        Field cached = location.getDeclaredField("lightspeed$cachedHash");
        cached.setAccessible(true);
        // The expected hash combines namespace then path: 31 times the namespace's hash plus the
        // path's hash.
        int computed = 31 * "lightspeed".hashCode() + "textures/block/stone.png".hashCode();
        // The cache field reads 0 before the first hashCode call and holds the computed value
        // after it, so it is filled lazily.
        assertEquals(0, cached.getInt(id));
        assertEquals(computed, id.hashCode());
        assertEquals(computed, cached.getInt(id));
        assertEquals(computed, id.hashCode());
        // '/' passes as a path char but not as a namespace char, and a non-ASCII char such as 'é'
        // fails as a path char.
        assertEquals(true, call(location, null, "validPathChar", '/'));
        assertEquals(false, call(location, null, "validNamespaceChar", '/'));
        assertEquals(false, call(location, null, "validPathChar", 'é'));
        // The answers come from the support tables: a change there shows at once.
        ResourceLocationLookupSupport.NAMESPACE_CHARS['A'] = true;
        // NAMESPACE_CHARS is a static array shared by every test, so the finally sets 'A' back to
        // false even when the assertion fails.
        try {
            assertEquals(true, call(location, null, "validNamespaceChar", 'A'));
        } finally {
            ResourceLocationLookupSupport.NAMESPACE_CHARS['A'] = false;
        }
    }

    @Test
    void blockStateRegistryIsPresized() throws Exception {
        Class<?> block = patched(new BlockStateIdMapper121Transformer(), "net.minecraft.world.level.block.Block");
        assertTrue(idTableLength(block.getField("BLOCK_STATE_REGISTRY").get(null)) > 1 << 20);
        assertTrue(idTableLength(Block.BLOCK_STATE_REGISTRY) < 1 << 20);
    }

    /**
     * Reads IdMapper's private tToId map, a fastutil Reference2IntOpenHashMap, then that map's
     * private key array, whose length is the capacity plus one slot; both field names must match
     * the classes on the classpath.
     */
    private static int idTableLength(Object idMapper) throws Exception {
        Field tToId = IdMapper.class.getDeclaredField("tToId");
        Field key = Reference2IntOpenHashMap.class.getDeclaredField("key");
        tToId.setAccessible(true);
        key.setAccessible(true);
        return ((Object[]) key.get(tToId.get(idMapper))).length;
    }

    @Test
    void stitcherOrdersTallestThenWidestThenByName() throws Exception {
        Class<?> stitcher = patched(new StitcherComparatorTransformer(), "net.minecraft.client.renderer.texture.Stitcher");
        Object patchedStitcher = stitcher.getConstructor().newInstance();
        Stitcher<Stitcher.Entry> original = new Stitcher<>();
        // Each string is name, width, height: "c 32 16" is sprite c, 32 wide and 16 high.
        for (String sprite : List.of("b 16 16", "a 16 16", "c 32 16", "d 8 32", "e 16 32")) {
            String[] parts = sprite.split(" ");
            // Entry is the parent loader's nested interface even for the patched Stitcher, since
            // define redefines only the exact class name, so one lambda serves both stitchers.
            Stitcher.Entry entry = () -> id("lightspeed", parts[0]);
            // Integer.valueOf gives the boxed ints the reflective call needs; the unpatched
            // stitcher gets the same entries in the same order.
            call(stitcher, patchedStitcher, "registerSprite", entry, Integer.valueOf(parts[1]), Integer.valueOf(parts[2]));
            original.registerSprite(entry, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        }
        List<String> sorted = new ArrayList<>();
        for (Object entry : (List<?>) call(stitcher, patchedStitcher, "sortedEntries")) {
            sorted.add(((Stitcher.Entry) entry).name().getPath());
        }
        // Tallest first, then widest, then by name: the 32-high e (16 wide) and d (8 wide) lead,
        // then among the 16-high sprites c (32 wide), and last a before b, which tie on size.
        assertEquals(List.of("e", "d", "c", "a", "b"), sorted);
        assertEquals(sorted, original.sortedEntries().stream().map(entry -> entry.name().getPath()).toList());
    }

    @Test
    void modelKeySetReplacesOnlySupportedAllocations() throws Exception {
        Class<?> loader = patched(new ModelKeySetTransformer(), "net.minecraft.client.resources.model.BlockStateModelLoader");
        Object instance = loader.getConstructor().newInstance();
        // newModelSet(8) now returns a ModelKeySet, while copyModelSet must still give exactly
        // ObjectLinkedOpenHashSet; assertSame on getClass rejects subclasses.
        assertInstanceOf(ModelKeySet.class, call(loader, instance, "newModelSet", 8));
        assertSame(ObjectLinkedOpenHashSet.class, call(loader, instance, "copyModelSet", List.of()).getClass());
    }

    @Test
    void modelLocationBuilderGeneratesEveryVariant() throws Exception {
        Class<?> builder = patched(ModelLocationBuilderTransformer.forNeoForge(), "org.embeddedt.modernfix.neoforge.dynresources.ModelLocationBuilder");
        Object patchedBuilder = builder.getConstructor().newInstance();
        ResourceLocation lamp = id("lightspeed", "lamp");
        // Zero to three properties; the last block lists the third's two properties in reverse
        // order.
        List<Block> blocks = List.of(block(), block(LIT), block(LIT, AGE), block(LIT, AGE, OPEN), block(AGE, LIT));
        List<Integer> sizes = new ArrayList<>();
        // hits is a static counter shared by the whole JVM, so only the increase across this loop
        // is checked.
        long hits = ModelVariantTable.hits();
        for (Block block : blocks) {
            Set<ModelResourceLocation> expected = new HashSet<>();
            Set<ModelResourceLocation> generated = new HashSet<>();
            // The unpatched builder from the parent loader gives the expected set for each block.
            new ModelLocationBuilder().generateForBlock(expected, block, lamp);
            call(builder, patchedBuilder, "generateForBlock", generated, block, lamp);
            assertEquals(expected, generated);
            sizes.add(generated.size());
        }
        // Each size is the product of the value counts: 1 with no property, 2 for LIT, 2 × 3 = 6
        // with AGE, 6 × 2 = 12 with OPEN, and 3 × 2 = 6 for the reversed pair.
        assertEquals(List.of(1, 2, 6, 12, 6), sizes);
        // The last block has the same options as the third, so its variants come from the shared table.
        assertEquals(hits + 1, ModelVariantTable.hits());
        // One property through the multi-property path (its scratch buffer is allocated).
        Set<ModelResourceLocation> single = new HashSet<>();
        ModelVariantGeneratorSupport.generateMultiProperty(single, lamp, List.of(OPEN));
        // Variant strings take the form name=value, one location for each value of the property.
        assertEquals(Set.of(new ModelResourceLocation(lamp, "open=true"), new ModelResourceLocation(lamp, "open=false")), single);
    }

    @Test
    void modelBakeEventHelperFillsAndSlicesTheSupportSets() throws Exception {
        // Blocks go into the static BuiltInRegistries.BLOCK before the helper is built and stay
        // there for later tests; lsother gives a second namespace besides lsbake.
        BuiltInRegistries.BLOCK.register(id("lsbake", "plain"), block());
        BuiltInRegistries.BLOCK.register(id("lsbake", "lamp"), block(LIT));
        BuiltInRegistries.BLOCK.register(id("lsother", "stone"), block());
        Class<?> helper = patched(ModelBakeEventHelperTransformer.forNeoForge(), "org.embeddedt.modernfix.neoforge.dynresources.ModelBakeEventHelper");
        // Both helpers get an empty model map, so they differ only in the patch.
        Object patchedHelper = helper.getConstructor(Map.class).newInstance(Map.of());
        ModelBakeEventHelper original = new ModelBakeEventHelper(Map.of());
        Set<?> locations = (Set<?>) call(helper, patchedHelper, "topLevelModelLocations");
        assertEquals("IndexedLocationSet", locations.getClass().getSimpleName());
        // The patched set is copied into a HashSet so the comparison rests on plain set equality
        // with the original's result.
        assertEquals(original.topLevelModelLocations(), new HashSet<>(locations));
        assertEquals(original.namespacesWithModels(), call(helper, patchedHelper, "namespacesWithModels"));
        Map<?, ?> visible = (Map<?, ?>) call(helper, patchedHelper, "wrapRegistry", "lsbake");
        assertEquals(3, visible.size());
        assertEquals(original.wrapRegistry("lsbake"), visible);
        // warnedModIds is static, hence the null target; it must now be a ConcurrentHashMap key
        // set view.
        assertInstanceOf(ConcurrentHashMap.KeySetView.class, call(helper, null, "warnedModIds"));
    }

    @Test
    void packResourcesCacheEngineFillsItsTree(@TempDir Path pack) throws Exception {
        Class<?> engine = patched(new PackResourcesCacheEngineTransformer(), "org.embeddedt.modernfix.resources.PackResourcesCacheEngine");
        Object instance = engine.getConstructor(Map.class).newInstance(Map.of(PackType.CLIENT_RESOURCES, pack));
        // Paths are relative to the root passed next; the entry ending in / names a folder with no
        // files under it.
        String[] paths = {"minecraft/textures/block/stone.png", "minecraft/textures/item/", "minecraft/lang/en_us.json"};
        call(engine, instance, "lightspeed$populateFromArray", "assets", paths);
        call(engine, instance, "lightspeed$populateFromArray", "data", new String[] {"minecraft/tags/x.json"});
        assertNotNull(call(engine, instance, "find", "assets/minecraft/textures/block/stone.png"));
        assertNotNull(call(engine, instance, "find", "assets/minecraft/lang/en_us.json"));
        Object item = call(engine, instance, "find", "assets/minecraft/textures/item");
        // That folder's node has a public children field, still null because nothing was added
        // under it.
        assertNull(item.getClass().getField("children").get(item));
        assertNull(call(engine, instance, "find", "data/minecraft"));
        // A folder pack is no single jar: the support class hands the generation tasks back to run.
        Files.createDirectories(pack.resolve("assets/lightspeed/models"));
        Files.writeString(pack.resolve("assets/lightspeed/models/lamp.json"), "{}");
        // A second engine over the same folder, now holding a model file, fills its tree by
        // reading the disk in doGenerateCache rather than from an array.
        Object walked = engine.getConstructor(Map.class).newInstance(Map.of(PackType.CLIENT_RESOURCES, pack));
        call(engine, walked, "doGenerateCache");
        assertNotNull(call(engine, walked, "find", "assets/lightspeed/models/lamp.json"));
    }

    /**
     * A block state that also implements IBlockState, so each clearCache call records the first
     * com.nordetix.lightspeed.startup class on the calling stack.
     */
    static final class CachedState extends BlockState implements IBlockState {
        final List<String> clearedThrough = new ArrayList<>();

        CachedState(Block owner) {
            // No property values and a null third argument: the state exists only to be found in
            // the registry and cleared.
            super(owner, Map.of(), null);
        }

        @Override
        public void clearCache() {
            // The walk starts at this frame; CachedState lives in the example package, so the
            // first match is the startup caller, or "" when none is on the stack.
            clearedThrough.add(StackWalker.getInstance().walk(frames -> frames.map(StackWalker.StackFrame::getClassName)
                    .filter(name -> name.startsWith("com.nordetix.lightspeed.startup")).findFirst().orElse("")));
        }
    }

    @Test
    void blockStateCachesAreClearedThroughTheSupport() throws Exception {
        Block owner = block();
        List<CachedState> states = List.of(new CachedState(owner), new CachedState(owner));
        // Both states go into the parent loader's static Block.BLOCK_STATE_REGISTRY, which keeps
        // them for the rest of the JVM.
        states.forEach(Block.BLOCK_STATE_REGISTRY::add);
        Class<?> handler = patched(new BlockStateCacheInvalidateTransformer(), "org.embeddedt.modernfix.blockstate.BlockStateCacheHandler");
        call(handler, null, "invalidateCache");
        for (CachedState state : states) {
            // A one-element list: each state was cleared once, with
            // BlockStateCacheInvalidateSupport as the first startup class on the stack.
            assertEquals(List.of(BlockStateCacheInvalidateSupport.class.getName()), state.clearedThrough);
        }
    }

    @Test
    void deduplicatorInternsVariants() throws Exception {
        Class<?> deduplicator = patched(new DeduplicatorTransformer(), "malte0811.ferritecore.impl.Deduplicator");
        // new String gives a distinct instance each time, so assertSame tests identity and not
        // equality.
        String first = new String("facing=north");
        assertSame(first, call(deduplicator, null, "deduplicateVariant", first));
        // An equal but separate string comes back as the first instance.
        assertSame(first, call(deduplicator, null, "deduplicateVariant", new String("facing=north")));
        String other = new String("facing=south");
        // A value not seen before is kept and returned as given.
        assertSame(other, call(deduplicator, null, "deduplicateVariant", other));
    }

    @SuppressWarnings("unchecked")
    private static List<BlockState> states(Object result) {
        // result() is empty for an error result, and orElseThrow then fails the test.
        return ((DataResult<List<BlockState>>) result).result().orElseThrow();
    }

    @Test
    void stateVariantResolvesFiltersThroughTheSupport() throws Exception {
        Class<?> variant = patched(new StateVariantTransformer(), "com.teamresourceful.resourcefullib.client.highlights.state.StateVariant");
        // This age runs 0 to 5, so the definition holds 2 × 6 × 2 = 24 states.
        StateDefinition<Block, BlockState> definition = block(LIT, IntegerProperty.create("age", 0, 5), OPEN).getStateDefinition();
        Property<?> age = definition.getProperty("age");
        List<BlockState> all = definition.getPossibleStates();
        // An empty filter keeps every state, in the definition's order.
        assertEquals(all, states(call(variant, null, "getStates", definition, "")));
        assertEquals(all.stream().filter(s -> s.getValue(age).equals(3)).toList(), states(call(variant, null, "getStates", definition, "age=3")));
        // With age given twice the later value wins: "age=1,age=2" selects the 2 × 2 = 4 states
        // with age 2.
        assertEquals(all.stream().filter(s -> s.getValue(age).equals(2)).toList(), states(call(variant, null, "getStates", definition, "age=1,age=2")));
        // One exact state: age 1 and lit false set on any(), which must already have open=true to
        // match the three-property filter.
        BlockState one = definition.any().setValue(IntegerProperty.class.cast(age), 1).setValue(LIT, false);
        assertEquals(List.of(one), states(call(variant, null, "getStates", definition, "age=1,lit=false,open=true")));
        // An unknown property and a value outside 0 to 5 both throw, unwrapped by call so
        // RuntimeException matches.
        assertThrows(RuntimeException.class, () -> call(variant, null, "getStates", definition, "nope=1"));
        assertThrows(RuntimeException.class, () -> call(variant, null, "getStates", definition, "age=9"));
    }

    @Test
    void transformersLeaveOtherClassesUnchanged() {
        for (ITransformer<?> transformer : new BootstrapTransformationService().transformers()) {
            for (String name : TransformerRun.STAND_INS) {
                // The same exact-name test as TransformerRun.run, inverted: only classes the
                // transformer does not target are checked.
                if (transformer.targets().stream().anyMatch(target -> target.className().equals(name))) continue;
                ClassNode node = TransformerRun.read(name);
                byte[] before = TransformerRun.write(node);
                // Every byte must match; the message names the transformer and the class it
                // changed.
                assertArrayEquals(before, TransformerRun.write(TransformerRun.apply(transformer, node)), transformer + " changed " + name);
            }
        }
    }
}
