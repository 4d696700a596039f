// Stand-in for the host (Minecraft), not its code: splits a resource path into its folder segments.
package net.minecraft;

import com.mojang.serialization.DataResult;

import java.util.List;

public final class FileUtil {
    private FileUtil() {
    }

    /** An error for empty, "." or ".." segments and for characters a resource path may not hold. */
    public static DataResult<List<String>> decomposePath(String path) {
        List<String> segments = List.of(path.split("/", -1));
        for (String segment : segments) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                return DataResult.error(() -> "Invalid path segment '" + segment + "' in " + path);
            }
            for (int i = 0; i < segment.length(); i++) {
                char c = segment.charAt(i);
                if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) {
                    return DataResult.error(() -> "Invalid character in path " + path);
                }
            }
        }
        return DataResult.success(segments);
    }
}
