// Stand-in for the host (Minecraft), not its code: collects a block's model ids in insertion-ordered sets, the
// allocations ModelKeySetTransformer retargets (a copy from a collection is a constructor it leaves alone).
package net.minecraft.client.resources.model;

import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.util.Collection;
import java.util.Set;

public class BlockStateModelLoader {
    public Set<ModelResourceLocation> newModelSet(int expected) {
        return new ObjectLinkedOpenHashSet<>(expected);
    }

    public Set<ModelResourceLocation> copyModelSet(Collection<ModelResourceLocation> ids) {
        return new ObjectLinkedOpenHashSet<>(ids);
    }
}
