/*
 * Derives a SHA-256 hex identity for a core shader source together with every file it pulls in
 * through #moj_import. rawDigest checks the enable switch, looks up a per-provider cache and, on a
 * miss, computes the digest. The computation hashes a fixed prefix, the type and the id, then
 * walks the source tree recursively: each file's location and length-prefixed bytes are hashed,
 * and its imports are found outside comments and resolved to resource locations. Any missing,
 * unreadable or unresolvable file makes the whole result null, which is cached as an empty string.
 */
package com.nordetix.lightspeed.client.cache.assets;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.blaze3d.shaders.Program;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

public final class ShaderSourceIdentity {
    /**
     * Group 1 captures an angle-bracket import and group 2 a quoted one. For example, `#moj_import
     * <fog.glsl>` gives group 1 the value "fog.glsl". Only tabs or spaces may come before the
     * directive.
     */
    private static final Pattern MOJ_IMPORT = Pattern.compile(
            "^[\\t ]*#moj_import[\\t ]+(?:<([^>\\r\\n]+)>|\"([^\"\\r\\n]+)\")"
    );
    /**
     * The weak keys let a provider's cache disappear once the provider is unreachable. Each inner
     * HashMap is guarded by synchronizing on that map itself.
     */
    private static final Map<ResourceProvider, Map<String, String>> RAW_DIGEST_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ShaderSourceIdentity() {
    }

    // SHA-256 over the raw shader source and its #moj_import tree, cached per resource provider.
    // Returns null when the source cannot be resolved or read.
    public static String rawDigest(ResourceProvider provider, Program.Type type, String shaderId) {
        if (!ShaderProgramSnapshot.enabled() || provider == null || type == null
                || shaderId == null || shaderId.isEmpty()) {
            return null;
        }

        // The NUL separator keeps the same id with different program types apart, as distinct
        // cache entries.
        String cacheKey = type.name() + '\0' + shaderId;
        Map<String, String> cache = providerCache(provider);
        // Lookup and store use separate locks, so two threads can both compute the same key; each
        // then stores its own result.
        synchronized (cache) {
            String cached = cache.get(cacheKey);
            // An empty string marks an earlier failure, which returns null without hashing again.
            if (cached != null) return cached.isEmpty() ? null : cached;
        }

        String digest = computeRawDigest(provider, type, shaderId);
        synchronized (cache) {
            // Null is stored as "" so that a failure can be told apart from an absent entry, for
            // which get also returns null.
            cache.put(cacheKey, digest == null ? "" : digest);
        }
        return digest;
    }

    private static String computeRawDigest(
            ResourceProvider provider, Program.Type type, String shaderId
    ) {
        ResourceLocation root = shaderLocation(type, shaderId);
        if (root == null) return null;

        MessageDigest digest = sha256();
        // The prefix, type and id are hashed before any source, so identical text reached under
        // another type or id yields a different digest.
        update(digest, "lightspeed-raw-glsl-v1");
        update(digest, type.name());
        update(digest, shaderId);
        // This set is shared through the recursion, so each imported file is read at most once and
        // import cycles end.
        Set<ResourceLocation> imports = new HashSet<>();
        // The hex is lowercase, 64 characters for SHA-256.
        return hashSourceTree(provider, root, digest, imports)
                ? HexFormat.of().formatHex(digest.digest()) : null;
    }

    private static boolean hashSourceTree(
            ResourceProvider provider, ResourceLocation location, MessageDigest digest, Set<ResourceLocation> imports
    ) {
        Optional<Resource> resource = provider.getResource(location);
        // A missing file returns false, which turns the whole digest into null.
        if (resource.isEmpty()) return false;

        byte[] source;
        try (InputStream stream = resource.get().open()) {
            source = stream.readAllBytes();
        } catch (IOException exception) {
            return false;
        }

        update(digest, location.toString());
        // Each field is hashed after its 4-byte length, so splitting the same bytes differently
        // across fields cannot produce equal input.
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(source.length).array());
        digest.update(source);

        String text = new String(source, StandardCharsets.UTF_8);
        // Local imports resolve against this directory; for "shaders/core/foo.vsh" it is
        // "shaders/core/".
        String currentDirectory = parentDirectory(location.getPath());
        boolean blockComment = false;
        int start = 0;
        while (start < text.length()) {
            int newline = text.indexOf('\n', start);
            // The last line may lack '\n'. Setting start past the end then stops the loop. A '\r'
            // stays in rawLine, and the pattern excludes it from import names.
            if (newline < 0) newline = text.length();
            String rawLine = text.substring(start, newline);
            start = newline + 1;

            // Both calls start from the state at the beginning of the line. The state is updated
            // only afterward, for the next line, so imports inside block comments are ignored.
            String line = stripComments(rawLine, blockComment);
            // Track block-comment state across lines.
            blockComment = endsInBlockComment(rawLine, blockComment);
            // This cheap substring test skips the regex on lines without the directive.
            if (line.indexOf("#moj_import") < 0) continue;
            Matcher matcher = MOJ_IMPORT.matcher(line);
            if (!matcher.find()) continue;

            String systemImport = matcher.group(1);
            String localImport = matcher.group(2);
            ResourceLocation importLocation = systemImport != null ? resolveSystemInclude(systemImport)
                    : resolveLocalInclude(location.getNamespace(), currentDirectory, localImport);
            // An import that cannot be resolved fails the whole tree, as a missing file does.
            if (importLocation == null) return false;
            // Repeated imports are still recorded here, so where they appear affects the digest
            // even though the file is hashed once.
            update(digest, "import:" + importLocation);
            // Recursion happens only on the first sight of a location, and any failure below
            // propagates up.
            if (imports.add(importLocation) && !hashSourceTree(provider, importLocation, digest, imports)) {
                return false;
            }
        }
        return true;
    }

    private static ResourceLocation shaderLocation(Program.Type type, String shaderId) {
        ResourceLocation parsed = ResourceLocation.tryParse(shaderId);
        // An id that ResourceLocation cannot parse yields null, so no digest is computed.
        if (parsed == null) return null;
        // For example, "minecraft:foo" becomes minecraft:shaders/core/foo followed by the type's
        // getExtension().
        return ResourceLocation.tryBuild(
                parsed.getNamespace(), "shaders/core/" + parsed.getPath() + type.getExtension()
        );
    }

    /**
     * For "<foo.glsl>", the include is parsed with ResourceLocation's default namespace when no
     * colon is given, giving shaders/include/foo.glsl.
     */
    private static ResourceLocation resolveSystemInclude(String include) {
        ResourceLocation parsed = ResourceLocation.tryParse(include);
        if (parsed == null) return null;
        String path = normalizePath("shaders/include/" + parsed.getPath());
        return path == null ? null : ResourceLocation.tryBuild(parsed.getNamespace(), path);
    }

    private static ResourceLocation resolveLocalInclude(
            String namespace, String currentDirectory, String include
    ) {
        // For currentDirectory "shaders/core/" and include "../include/x.glsl", this yields
        // shaders/include/x.glsl.
        String path = normalizePath(currentDirectory + include);
        return path == null ? null : ResourceLocation.tryBuild(namespace, path);
    }

    private static String parentDirectory(String path) {
        int slash = path.lastIndexOf('/');
        // A path without '/' gives "", so includes then resolve from the namespace root.
        return slash < 0 ? "" : path.substring(0, slash + 1);
    }

    // Resolves '.' and '..' segments; returns null if the path climbs above its root.
    private static String normalizePath(String path) {
        Deque<String> components = new ArrayDeque<>();
        for (String component : path.split("/")) {
            // Empty segments from leading or doubled slashes are dropped along with '.'.
            if (component.isEmpty() || ".".equals(component)) continue;
            if ("..".equals(component)) {
                // A ".." with nothing to pop fails; "../x" resolved from "" returns null.
                if (components.isEmpty()) return null;
                components.removeLast();
            } else {
                components.addLast(component);
            }
        }
        return String.join("/", components);
    }

    private static String stripComments(String line, boolean blockComment) {
        StringBuilder result = new StringBuilder(line.length());
        int index = 0;
        boolean inBlock = blockComment;
        while (index < line.length()) {
            char ch = line.charAt(index);
            if (inBlock) {
                if (ch == '*' && index + 1 < line.length() && line.charAt(index + 1) == '/') {
                    inBlock = false;
                    index += 2;
                } else {
                    index++;
                }
            } else if (ch == '/' && index + 1 < line.length() && line.charAt(index + 1) == '/') {
                break;
            } else if (ch == '/' && index + 1 < line.length() && line.charAt(index + 1) == '*') {
                inBlock = true;
                index += 2;
            } else {
                result.append(ch);
                index++;
            }
        }
        return result.toString();
    }

    private static boolean endsInBlockComment(String line, boolean blockComment) {
        int index = 0;
        boolean inBlock = blockComment;
        while (index < line.length()) {
            char ch = line.charAt(index);
            if (inBlock) {
                if (ch == '*' && index + 1 < line.length() && line.charAt(index + 1) == '/') {
                    inBlock = false;
                    index += 2;
                } else {
                    index++;
                }
            } else if (ch == '/' && index + 1 < line.length() && line.charAt(index + 1) == '/') {
                break;
            } else if (ch == '/' && index + 1 < line.length() && line.charAt(index + 1) == '*') {
                inBlock = true;
                index += 2;
            } else {
                index++;
            }
        }
        return inBlock;
    }

    private static Map<String, String> providerCache(ResourceProvider provider) {
        // Collections.synchronizedMap locks on the wrapper itself, so this block uses the same
        // lock as its own methods and makes computeIfAbsent atomic.
        synchronized (RAW_DIGEST_CACHE) {
            return RAW_DIGEST_CACHE.computeIfAbsent(provider, ignored -> new HashMap<>());
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    private static void update(MessageDigest digest, String value) {
        // The 4-byte big-endian length goes before the UTF-8 bytes; "ab" is hashed as 00 00 00 02
        // 61 62.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
        digest.update(bytes);
    }
}
