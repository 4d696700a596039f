// Stand-in for FerriteCore (another mod), not its code: deduplicateVariant reading the static VARIANT_IDENTITIES map,
// the shape DeduplicatorTransformer rewrites into an interning lookup.
package malte0811.ferritecore.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Deduplicator {
    private static final Map<String, String> VARIANT_IDENTITIES = new ConcurrentHashMap<>();

    private Deduplicator() {
    }

    public static String deduplicateVariant(String variant) {
        return VARIANT_IDENTITIES.getOrDefault(variant, variant);
    }
}
