// Stand-in for ModernFix (another mod), not its code: the constructor, wrapRegistry and static initializer shapes
// that ModelBakeEventHelperTransformer matches (its constructor also has an allocation ModelKeySetTransformer takes).
package org.embeddedt.modernfix.neoforge.dynresources;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;

public class ModelBakeEventHelper {
    private static final Set<String> WARNED_MOD_IDS = new HashSet<>();
    private final Set<ModelResourceLocation> topLevelModelLocations;
    private final Set<String> namespacesWithModels = new HashSet<>();

    public ModelBakeEventHelper(Map<ModelResourceLocation, Object> modelRegistry) {
        this.topLevelModelLocations = new ObjectLinkedOpenHashSet<>(modelRegistry.size());
        ModelLocationBuilder builder = new ModelLocationBuilder();
        BuiltInRegistries.BLOCK.keySet().forEach(id -> {
            builder.generateForBlock(topLevelModelLocations, BuiltInRegistries.BLOCK.get(id), id);
            namespacesWithModels.add(id.getNamespace());
        });
    }

    /** The model locations of one mod's namespace, with their variants. */
    public Map<ModelResourceLocation, String> wrapRegistry(String modId) {
        Set<String> namespaces = Set.of(modId);
        Set<ModelResourceLocation> visible = Sets.filter(topLevelModelLocations, location -> namespaces.contains(location.id().getNamespace()));
        return Maps.asMap(visible, ModelResourceLocation::variant);
    }

    public Set<ModelResourceLocation> topLevelModelLocations() {
        return topLevelModelLocations;
    }

    public Set<String> namespacesWithModels() {
        return namespacesWithModels;
    }

    public static Set<String> warnedModIds() {
        return WARNED_MOD_IDS;
    }
}
