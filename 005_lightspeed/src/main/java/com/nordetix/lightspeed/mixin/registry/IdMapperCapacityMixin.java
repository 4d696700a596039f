/*
 * Lets callers presize an IdMapper's object-to-id map and its id-to-object list through the
 * IdMapperCapacity interface before many entries are added.
 */
package com.nordetix.lightspeed.mixin.registry;

import com.nordetix.lightspeed.startup.compat.IdMapperCapacity;

import it.unimi.dsi.fastutil.objects.Reference2IntMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.IdMapper;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(IdMapper.class)
public abstract class IdMapperCapacityMixin<T> implements IdMapperCapacity {
    @Shadow @Final private Reference2IntMap<T> tToId;
    @Shadow @Final private List<T> idToT;

    @Override
    public void lightspeed$ensureCapacity(int expectedSize) {
        // Zero or negative sizes are ignored.
        if (expectedSize <= 0) return;

        // Only the fastutil open hash map and ArrayList can be presized here; any other
        // implementation is left as it is.
        if (tToId instanceof Reference2IntOpenHashMap<T> map) {
            map.ensureCapacity(expectedSize);
        }

        if (idToT instanceof ArrayList<T> list) {
            list.ensureCapacity(expectedSize);
        }
    }
}
