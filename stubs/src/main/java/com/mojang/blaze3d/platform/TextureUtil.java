// Stand-in for the host (blaze3d), not its code: reads a whole resource stream into a buffer.
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public final class TextureUtil {
    private TextureUtil() {
    }

    public static ByteBuffer readResource(InputStream input) throws IOException {
        return readResource(Channels.newChannel(input), 8192);
    }

    /** Reads the channel to its end into a buffer that starts at the given capacity and doubles when full. */
    public static ByteBuffer readResource(ReadableByteChannel channel, int capacity) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(Math.max(1, capacity));
        while (channel.read(buffer) != -1) {
            if (!buffer.hasRemaining()) {
                ByteBuffer larger = ByteBuffer.allocate(buffer.capacity() * 2);
                buffer.flip();
                larger.put(buffer);
                buffer = larger;
            }
        }
        return buffer.flip();
    }
}
