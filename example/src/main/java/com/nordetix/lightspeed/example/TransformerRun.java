/*
 * Applies the bootstrap service's transformers to class files read from the classpath, with no
 * ModLauncher launch. run() builds the transformer list once. For each name in STAND_INS it reads
 * a fresh ClassNode and hands it to each transformer that targets that exact name, in list order,
 * so a later transformer sees the node an earlier one returned. Changes are found by comparing
 * written bytes, and only the final bytes are defined. read, apply, write and define are public so
 * the test can take the same steps one by one.
 */
package com.nordetix.lightspeed.example;

import com.nordetix.lightspeed.startup.bootstrap.BootstrapTransformationService;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

/**
 * Does ModLauncher's part for the early service's transformers: reads a stand-in of each target class, lets
 * every transformer registered for it vote and then transform it (in the service's order), writes the class
 * with computed frames, defines it in its own class loader and prints which transformers changed it.
 */
public final class TransformerRun {
    /** The stand-ins of the classes the service's transformers target (stubs and this module). */
    public static final List<String> STAND_INS = List.of(
            "net.minecraft.resources.ResourceLocation",
            "net.minecraft.world.level.block.Block",
            "net.minecraft.client.renderer.texture.Stitcher",
            "net.minecraft.client.resources.model.BlockStateModelLoader",
            "org.embeddedt.modernfix.neoforge.dynresources.ModelBakeEventHelper",
            "org.embeddedt.modernfix.neoforge.dynresources.ModelLocationBuilder",
            "org.embeddedt.modernfix.resources.PackResourcesCacheEngine",
            "org.embeddedt.modernfix.blockstate.BlockStateCacheHandler",
            "malte0811.ferritecore.impl.Deduplicator",
            "com.teamresourceful.resourcefullib.client.highlights.state.StateVariant");

    private TransformerRun() {
    }

    static void run() {
        List<? extends ITransformer<?>> transformers = new BootstrapTransformationService().transformers();
        System.out.println("Launch transformers: " + transformers.size() + " from BootstrapTransformationService");
        for (String name : STAND_INS) {
            ClassNode node = read(name);
            List<String> changedBy = new ArrayList<>();
            for (ITransformer<?> transformer : transformers) {
                if (transformer.targets().stream().noneMatch(target -> target.className().equals(name))) continue;
                // Snapshot the bytes first: a transformer may edit the node in place and return
                // the same object, so comparing nodes would miss its change.
                byte[] before = write(node);
                node = apply(transformer, node);
                // A vote other than YES, or a transform that leaves equal bytes, keeps the
                // transformer off the list.
                if (!Arrays.equals(before, write(node))) changedBy.add(transformer.getClass().getSimpleName());
            }
            // define also runs the static initializer, so an exception there ends the whole run.
            define(name, write(node));
            System.out.println("  " + name + (changedBy.isEmpty() ? ": unchanged" : ": changed by " + String.join(", ", changedBy)));
        }
    }

    public static ClassNode read(String className) {
        // Dots become slashes: net.minecraft.resources.ResourceLocation is looked up as
        // net/minecraft/resources/ResourceLocation.class, so a nested class needs its $ name.
        try (InputStream in = TransformerRun.class.getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (in == null) throw new IllegalArgumentException("No class file for " + className);
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, 0);
            return node;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Votes, then transforms when the vote is YES, as ModLauncher does for a class target. */
    @SuppressWarnings("unchecked")
    public static ClassNode apply(ITransformer<?> transformer, ClassNode node) {
        ITransformerVotingContext context = new ITransformerVotingContext() {
        };
        ITransformer<ClassNode> classTransformer = (ITransformer<ClassNode>) transformer;
        // Any result other than YES returns the node untouched, without calling transform.
        return classTransformer.castVote(context) == TransformerVoteResult.YES ? classTransformer.transform(node, context) : node;
    }

    public static byte[] write(ClassNode node) {
        // COMPUTE_FRAMES rebuilds every stack map frame, so transformers need not keep frames
        // valid.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected String getCommonSuperClass(String first, String second) {
                // ASM's default loads both types to find their common superclass; when that fails,
                // java/lang/Object is answered so writing goes on.
                try {
                    return super.getCommonSuperClass(first, second);
                } catch (RuntimeException | LinkageError e) {
                    return "java/lang/Object";
                }
            }
        };
        node.accept(writer);
        return writer.toByteArray();
    }

    /** Defines the class in a new loader (everything else comes from this one) and initializes it. */
    public static Class<?> define(String className, byte[] bytes) {
        // The parent supplies every other class, so references from other classes still resolve to
        // the parent's unpatched copy.
        ClassLoader loader = new ClassLoader(TransformerRun.class.getClassLoader()) {
            @Override
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only the exact name is redefined; nested classes of the target, such as
                // Stitcher.Entry, still come from the parent.
                if (!name.equals(className)) return super.loadClass(name, resolve);
                // Returning the class already defined avoids defining one name twice in this
                // loader, which would throw LinkageError.
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : defineClass(name, bytes, 0, bytes.length);
            }
        };
        try {
            // Each call makes a new loader, so the same class name can be defined again by each
            // test.
            return Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
