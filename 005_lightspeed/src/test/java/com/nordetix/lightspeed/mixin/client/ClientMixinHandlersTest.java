/*
 * Calls client mixin handlers the way the woven Minecraft code would call them, reflectively and
 * with hand-built callback objects and Operation lambdas standing in for the wrapped calls. Most
 * tests run inside MixinTestLoader with the mixin under test applied, so the handler methods and
 * added interfaces exist on the host classes. The tests cover closing the loading overlay at
 * start-up, vsync and frame sleep before the title screen is usable, caching of unifont glyph
 * sets, sizing texture read buffers, mipmap generation, and pixel mapping. Where a handler
 * replaces host work, its result is compared with the host's own computation, and the cases it
 * must leave to the host are checked too.
 */
package com.nordetix.lightspeed.mixin.client;

import static com.nordetix.lightspeed.testing.TestImages.image;
import static com.nordetix.lightspeed.testing.TestImages.pixels;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.client.startup.ImmediateOverlayClose;
import com.nordetix.lightspeed.client.texture.PaletteMappingSupport;
import com.nordetix.lightspeed.startup.metrics.StartupMetrics;
import com.nordetix.lightspeed.testing.MixinTestLoader;

import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.font.providers.UnihexProvider;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.texture.MipmapGenerator;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The client mixins' handlers, called as the woven code calls them (each loader has its own StartupMetrics). */
class ClientMixinHandlersTest {
    private static Object call(Class<?> owner, String name, Object target, Object... args) throws Throwable {
        // Picks the first declared method with that name regardless of parameters, so each handler
        // name used here must not be overloaded.
        Method method = Arrays.stream(owner.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        method.setAccessible(true);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException failure) {
            // Unwraps the reflective wrapper so that callers and assertThrows see the handler's
            // own exception.
            throw failure.getCause();
        }
    }

    @Test
    void loadingOverlayClosesAtOnceOverTheTitleScreenOnceStartupIsInitialized() throws Throwable {
        MixinTestLoader.run(ClientMixinHandlersTest.class, "closeOverlay", LoadingOverlayMixin.class);
    }

    private static void closeOverlay() throws Throwable {
        Minecraft client = new Minecraft();
        client.setScreen(new TitleScreen());
        List<Optional<Throwable>> reported = new ArrayList<>();
        Consumer<Optional<Throwable>> onFinish = reported::add;
        // The reload future is already complete, and every completion passed through the callback
        // is collected in reported.
        LoadingOverlay overlay = new LoadingOverlay(client, () -> CompletableFuture.completedFuture(null), onFinish, false);
        client.setOverlay(overlay);
        // The cast only works because LoadingOverlayMixin adds ImmediateOverlayClose to the
        // overlay.
        ImmediateOverlayClose close = (ImmediateOverlayClose) overlay;
        GuiGraphics graphics = new GuiGraphics(427, 240);
        // render as woven: the finished reload starts the fade and reports through the wrapped callback.
        overlay.render(graphics, 0, 0, 0F);
        // Acts as the wrapped consumer call: args[0] is the consumer and args[1] the value it
        // receives.
        Operation<Void> accept = args -> {
            ((Consumer<Object>) args[0]).accept(args[1]);
            return null;
        };
        // A successful completion arrives before the client-initialization mark, so closing is
        // still refused.
        call(LoadingOverlay.class, "lightspeed$recordCompletion", overlay, onFinish, Optional.empty(), accept);
        // Not before the client's initialization is marked.
        assertFalse(close.lightspeed$closeIfReady());
        StartupMetrics.mark("client-initialization-complete");
        // Once initialization is marked, a completion that carries an exception still does not
        // allow closing.
        call(LoadingOverlay.class, "lightspeed$recordCompletion", overlay, onFinish, Optional.of(new IllegalStateException()), accept);
        assertFalse(close.lightspeed$closeIfReady());
        call(LoadingOverlay.class, "lightspeed$recordCompletion", overlay, onFinish, Optional.empty(), accept);
        client.setScreen(new Screen(Component.literal("other")) { });
        // A successful completion with some other screen showing is refused, and the overlay stays
        // in place.
        assertFalse(close.lightspeed$closeIfReady());
        assertSame(overlay, client.getOverlay());

        client.setScreen(new TitleScreen());
        // Back on the title screen, the render-time handler removes the overlay, records the
        // removal and leaves the last report as the successful one.
        call(LoadingOverlay.class, "lightspeed$finishInitialFade", overlay, graphics, 0, 0, 0F, new CallbackInfo("render", false));
        assertNull(client.getOverlay());
        assertTrue(StartupMetrics.hasRecorded("loading-overlay-removed"));
        assertEquals(Optional.empty(), reported.get(reported.size() - 1));
    }

    @Test
    void framePacingStaysOffUntilTheTitleScreenIsOperable() throws Throwable {
        MixinTestLoader.run(ClientMixinHandlersTest.class, "framePacing", WindowVsyncStartupMixin.class, RenderSystemStartupMixin.class);
    }

    private static void framePacing() throws Throwable {
        Window window = new Window();
        CallbackInfo duringStartup = new CallbackInfo("limitDisplayFPS", true);
        // During start-up the handler answers false even though vsync was requested.
        assertEquals(false, call(Window.class, "lightspeed$disableVsyncDuringStartup", window, true));
        // The frame-sleep handler is static, so the target is null; cancelling skips the sleep at
        // 60 fps.
        call(RenderSystem.class, "lightspeed$skipStartupFrameSleep", null, 60, duringStartup);
        assertTrue(duringStartup.isCancelled());

        StartupMetrics.mark("title-screen-operable");
        CallbackInfo afterStartup = new CallbackInfo("limitDisplayFPS", true);
        // After the title screen is operable, the requested value passes through unchanged,
        // whether true or false.
        assertEquals(true, call(Window.class, "lightspeed$disableVsyncDuringStartup", window, true));
        assertEquals(false, call(Window.class, "lightspeed$disableVsyncDuringStartup", window, false));
        call(RenderSystem.class, "lightspeed$skipStartupFrameSleep", null, 60, afterStartup);
        assertFalse(afterStartup.isCancelled());
    }

    @Test
    void unifontGlyphsAreKeptFromTheFirstNonNullAnswer() throws Throwable {
        MixinTestLoader.run(ClientMixinHandlersTest.class, "unifontGlyphs", UnihexProviderMixin.class);
    }

    private static void unifontGlyphs() throws Throwable {
        int[] calls = new int[1];
        UnihexProvider provider = new UnihexProvider(new int[] {0x41, 0x4E00}) {
            @Override
            public IntSet getSupportedGlyphs() {
                // Answers null on the first call and the real set after that, counting every call
                // that reaches the original.
                return calls[0]++ == 0 ? null : super.getSupportedGlyphs();
            }
        };
        // Trace: call 1 finds nothing cached, the original returns null and null is not kept; call
        // 2 runs the original and caches its set; call 3 is answered at HEAD with the same
        // instance, so the original ran only twice.
        assertNull(glyphs(provider));
        IntSet first = glyphs(provider);
        assertEquals(IntSet.of(0x41, 0x4E00), first);
        assertSame(first, glyphs(provider));
        assertEquals(2, calls[0]);
    }

    /** getSupportedGlyphs as woven: HEAD may answer; else the original runs and RETURN sees its result. */
    private static IntSet glyphs(UnihexProvider provider) throws Throwable {
        CallbackInfoReturnable<IntSet> head = new CallbackInfoReturnable<>("getSupportedGlyphs", true);
        call(UnihexProvider.class, "lightspeed$returnCachedGlyphs", provider, head);
        if (head.isCancelled()) {
            return head.getReturnValue();
        }
        // The RETURN callback is given the original's result, which the handler may cache.
        CallbackInfoReturnable<IntSet> returned = new CallbackInfoReturnable<>("getSupportedGlyphs", true, provider.getSupportedGlyphs());
        call(UnihexProvider.class, "lightspeed$cacheSupportedGlyphs", provider, returned);
        return returned.getReturnValue();
    }

    @Test
    void textureBuffersOfArchiveAndArrayStreamsAreSizedFromAvailable(@TempDir Path dir) throws Throwable {
        byte[] data = new byte[5000];
        // A fixed seed keeps the 5000 bytes the same on every run.
        new Random(1).nextBytes(data);
        Path zip = dir.resolve("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("texture.png"));
            out.write(data);
        }
        try (ZipFile file = new ZipFile(zip.toFile())) {
            // A zip entry stream is sized at 5001, one byte above the 5000 it reports as
            // available.
            assertEquals(5001, capacity(file.getInputStream(file.getEntry("texture.png")), data));
        }
        assertEquals(5001, capacity(new ByteArrayInputStream(data), data));
        // Other streams, an empty one, and caching off keep the host's capacity.
        assertEquals(8192, capacity(new BufferedInputStream(new ByteArrayInputStream(data)), data));
        // An empty stream reports nothing available, so the default is kept.
        assertEquals(8192, capacity(new ByteArrayInputStream(new byte[0]), new byte[0]));
        GlobalCache.isEnabled = false;
        try {
            assertEquals(8192, capacity(new ByteArrayInputStream(data), data));
        } finally {
            // GlobalCache.isEnabled is static, so it is restored even if the assertion fails.
            GlobalCache.isEnabled = true;
        }
    }

    /** TextureUtil.readResource(InputStream) as woven: its call of readResource(channel, 8192) is wrapped. */
    private static int capacity(InputStream input, byte[] expected) throws Throwable {
        int[] capacity = new int[1];
        Operation<ByteBuffer> read = args -> {
            // args[1] is the capacity the handler chose for the wrapped read, recorded so the
            // caller can check it.
            capacity[0] = (int) args[1];
            try {
                return TextureUtil.readResource((ReadableByteChannel) args[0], capacity[0]);
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        };
        // A static handler is given the channel, the host's 8192, the wrapped read, and the raw
        // stream it inspects to pick the size.
        ByteBuffer buffer = (ByteBuffer) call(TextureResourceBufferMixin.class, "lightspeed$sizeArchiveBuffer", null,
                Channels.newChannel(input), 8192, read, input);
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        // Whatever capacity was chosen, the buffer must hold exactly the source bytes.
        assertArrayEquals(expected, bytes);
        return capacity[0];
    }

    @Test
    void fastMipmapsEqualThePlainComputationAndLeaveOtherCallsToIt() throws Throwable {
        MixinTestLoader.run(ClientMixinHandlersTest.class, "mipmaps", MipmapFastPathMixin.class, NativeImageAccessor.class);
    }

    private static void mipmaps() throws Throwable {
        Random random = new Random(3);
        for (boolean transparent : new boolean[] {true, false}) {
            int[] pixels = new int[16 * 16];
            for (int index = 0; index < pixels.length; index++) {
                // With transparency, about one pixel in five is zero and the rest have random
                // alpha; otherwise alpha is forced to 0xFF.
                pixels[index] = transparent ? (random.nextInt(5) == 0 ? 0 : random.nextInt()) : 0xFF000000 | random.nextInt();
            }
            // Uniform 2x2 blocks: opaque, and (with transparency) empty and faint ones.
            int[][] blocks = {{0, 0, 0xFF445566}, {2, 0, transparent ? 0 : 0xFF000000}, {4, 0, transparent ? 0x30112233 : 0xFFFFFFFF}};
            for (int[] block : blocks) {
                for (int offset : new int[] {0, 1, 16, 17}) {
                    // Offsets 0, 1, 16 and 17 fill a 2x2 block in a 16-wide image, at x 0, 2 and 4
                    // of the top row.
                    pixels[block[0] + block[1] * 16 + offset] = block[2];
                }
            }
            NativeImage base = image(pixels);
            // The host works on its own copy of the pixels, so base goes into the handler
            // untouched.
            NativeImage[] expected = MipmapGenerator.generateMipLevels(new NativeImage[] {image(pixels)}, 4);
            CallbackInfoReturnable<NativeImage[]> cir = new CallbackInfoReturnable<>("generateMipLevels", true);
            // With maxLevel 4, the 16x16 image gives levels of 8, 4, 2 and 1 pixels.
            call(MipmapGenerator.class, "lightspeed$fastGenerateMipLevels", null, new NativeImage[] {base}, 4, cir);
            NativeImage[] actual = cir.getReturnValue();
            // Level 0 must be the caller's own image, not a copy.
            assertSame(base, actual[0]);
            for (int level = 1; level <= 4; level++) {
                assertArrayEquals(pixels(expected[level]), pixels(actual[level]), "level " + level);
            }
        }
        // A level below one pixel, and levels all given: the host's method runs.
        for (int maxLevel : new int[] {5, 0}) {
            CallbackInfoReturnable<NativeImage[]> cir = new CallbackInfoReturnable<>("generateMipLevels", true);
            call(MipmapGenerator.class, "lightspeed$fastGenerateMipLevels", null, new NativeImage[] {image(new int[256])}, maxLevel, cir);
            assertFalse(cir.isCancelled());
        }
    }

    @Test
    void mappedImagesEqualThePerPixelLoopForPaletteAndOtherOperators() throws Throwable {
        MixinTestLoader.run(ClientMixinHandlersTest.class, "mappedImages", NativeImagePalettedMixin.class);
    }

    private static void mappedImages() throws Throwable {
        int[] source = {0xFF112233, 0xFF445566, 0xFF778899};
        IntUnaryOperator palette = PaletteMappingSupport.createPaletteMapping(source,
                new int[] {0xFFAA0000, 0x8000BB00, 0xFF0000CC}, LoggerFactory.getLogger("test"));
        Random random = new Random(5);
        int[] pixels = new int[8 * 8];
        for (int index = 0; index < pixels.length; index++) {
            // Three pixels in four take a source RGB with random alpha and the rest are fully
            // random, so the palette sees both matching and other colours.
            pixels[index] = random.nextInt(4) == 0 ? random.nextInt() : random.nextInt(256) << 24 | source[random.nextInt(3)] & 0xFFFFFF;
        }
        // A generic XOR operator runs alongside the palette so that both kinds of operator are
        // compared.
        for (IntUnaryOperator operator : List.<IntUnaryOperator>of(palette, color -> color ^ 0x00FFFFFF)) {
            NativeImage image = image(pixels);
            // The host's mappedCopy gives the expected pixels before either handler touches the
            // image.
            int[] expected = pixels(image.mappedCopy(operator));
            CallbackInfoReturnable<NativeImage> copy = new CallbackInfoReturnable<>("mappedCopy", true);
            call(NativeImage.class, "lightspeed$fastMappedCopy", image, operator, copy);
            assertArrayEquals(expected, pixels(copy.getReturnValue()));
            CallbackInfo inPlace = new CallbackInfo("applyToAllPixels", true);
            call(NativeImage.class, "lightspeed$fastApplyToAllPixels", image, operator, inPlace);
            // The in-place handler must cancel the host method and rewrite the pixels itself.
            assertTrue(inPlace.isCancelled());
            assertArrayEquals(expected, pixels(image));
            image.close();
            // Once the image is closed, the fast copy throws IllegalStateException, which call
            // passes on unwrapped.
            assertThrows(IllegalStateException.class, () -> call(NativeImage.class, "lightspeed$fastMappedCopy", image, operator,
                    new CallbackInfoReturnable<NativeImage>("mappedCopy", true)));
        }
    }
}
