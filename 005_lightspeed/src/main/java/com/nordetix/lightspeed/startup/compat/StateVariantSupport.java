/*
 * Resolves a filter such as "facing=north,lit=true" into the block states of a StateDefinition
 * that match it, wrapped in a DataResult. getStates parses the comma-separated pairs into parallel
 * property and value arrays. If every property is fixed, it chains setValue calls; if only some
 * are, and the list is large, it slices the possible-states list by index arithmetic; otherwise it
 * scans linearly. The two fast routes apply only to the exact StateDefinition class, check their
 * layout assumptions first, and return null to fall back to the scan.
 */
package com.nordetix.lightspeed.startup.compat;

import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateVariantSupport {

    private StateVariantSupport() {
    }

    /**
     * An empty filter, or one made only of empty segments, yields every possible state, and an
     * empty definition yields an error. Unknown property names and unparseable values throw
     * RuntimeException, while a filter that matches nothing returns an error result.
     */
    public static DataResult<List<BlockState>> getStates(StateDefinition<Block, BlockState> definition, String input) {
        List<BlockState> possibleStates = definition.getPossibleStates();
        if (input.isEmpty()) {
            return possibleStates.isEmpty() ? DataResult.error(() -> "No states found for " + input) : DataResult.success(possibleStates);
        }

        // Parallel arrays: props[i] is fixed to vals[i]. They start with room for four entries and
        // double when full, so a fifth distinct property grows them to eight.
        int cap = 4;
        Property<?>[] props = new Property[cap];
        Comparable<?>[] vals = new Comparable[cap];
        int propCount = 0;

        int len = input.length();
        // Each pass handles the text from segStart to the next comma or the end. A trailing comma
        // leaves a final empty segment, which is skipped because its key is empty.
        for (int segStart = 0; segStart <= len; ) {
            int comma = input.indexOf(',', segStart);
            int segEnd = comma < 0 ? len : comma;

            // The '=' search is not bounded by the segment, so an '=' from a later segment fails
            // the eq < segEnd test and the segment is read as a bare key.
            int eq = input.indexOf('=', segStart);
            String key;
            String valStr = null;
            if (eq >= 0 && eq < segEnd) {
                key = input.substring(segStart, eq);
                valStr = input.substring(eq + 1, segEnd);
            } else {
                key = input.substring(segStart, segEnd);
            }

            // A known property named without '=' still reaches the unknown-property error, because
            // a value is required; segments with an empty key are ignored.
            Property<?> property = definition.getProperty(key);
            if (property != null && valStr != null) {
                Comparable<?> parsed = property.getValue(valStr).orElse(null);
                if (parsed == null) {
                    throw new RuntimeException("Unknown value: '" + valStr + "' for blockstate property: '" + key + "' " + property.getPossibleValues());
                }

                // Properties are matched by identity, so naming one twice keeps a single slot and
                // the later value wins: "lit=true,lit=false" fixes lit to false.
                int existingIdx = -1;
                for (int i = 0; i < propCount; i++) {
                    if (props[i] == property) {
                        existingIdx = i;
                        break;
                    }
                }
                if (existingIdx >= 0) {
                    vals[existingIdx] = parsed;
                } else {
                    if (propCount == cap) {
                        cap <<= 1;
                        Property<?>[] nextProps = new Property[cap];
                        Comparable<?>[] nextVals = new Comparable[cap];
                        System.arraycopy(props, 0, nextProps, 0, propCount);
                        System.arraycopy(vals, 0, nextVals, 0, propCount);
                        props = nextProps;
                        vals = nextVals;
                    }
                    props[propCount] = property;
                    vals[propCount] = parsed;
                    propCount++;
                }
            } else if (!key.isEmpty()) {
                throw new RuntimeException("Unknown blockstate property: '" + key + "'");
            }

            if (comma < 0) {
                break;
            }
            segStart = comma + 1;
        }

        if (propCount == 0) {
            return possibleStates.isEmpty() ? DataResult.error(() -> "No states found for " + input) : DataResult.success(possibleStates);
        }

        int totalStates = possibleStates.size();
        Block owner = definition.getOwner();

        // Fast paths only for the vanilla definition, whose states form a full cartesian product
        if (totalStates > 1 && definition.getClass() == StateDefinition.class) {
            // The fixed properties are distinct members of this definition, so an equal count
            // means every property is fixed and at most one state can match.
            Collection<Property<?>> allProps = definition.getProperties();
            if (propCount == allProps.size()) {
                BlockState direct = tryResolveFullState(definition, allProps, props, vals, propCount, totalStates, owner);
                if (direct != null) {
                    return DataResult.success(List.of(direct));
                }
            } else if (totalStates > 16) {
                List<BlockState> sliced = tryResolveCartesianSlice(possibleStates, allProps, props, vals, propCount, totalStates, owner);
                if (sliced != null) {
                    return sliced.isEmpty() ? DataResult.error(() -> "No states found for " + input) : DataResult.success(sliced);
                }
            }
        }

        // Keeps states in list order, skipping null entries and states of another block, and
        // accepts a state only if every fixed property has its value.
        List<BlockState> matched = new ArrayList<>(Math.min(totalStates, 16));
        for (int i = 0; i < totalStates; i++) {
            BlockState state = possibleStates.get(i);
            if (state == null || !state.is(owner)) {
                continue;
            }
            boolean allMatch = true;
            for (int p = 0; p < propCount; p++) {
                if (!Objects.equals(state.getValue(props[p]), vals[p])) {
                    allMatch = false;
                    break;
                }
            }
            if (allMatch) {
                matched.add(state);
            }
        }

        if (matched.isEmpty()) {
            return DataResult.error(() -> "No states found for " + input);
        }
        return DataResult.success(List.copyOf(matched));
    }

    /**
     * Requires the product of all value counts to equal the state count, so each combination
     * exists once, then applies each fixed value to definition.any(). The product is checked after
     * every multiply, so it never grows far past the state count. Null sends the caller to the
     * scan.
     */
    private static BlockState tryResolveFullState(StateDefinition<Block, BlockState> definition, Collection<Property<?>> allProps, Property<?>[] props, Comparable<?>[] vals, int propCount, int totalStates, Block owner) {
        long expectedProduct = 1L;
        for (Property<?> prop : allProps) {
            expectedProduct *= prop.getPossibleValues().size();
            if (expectedProduct > totalStates) {
                return null;
            }
        }
        if (expectedProduct != totalStates) {
            return null;
        }

        BlockState candidate = definition.any();
        if (candidate == null) {
            return null;
        }
        for (int i = 0; i < propCount; i++) {
            candidate = setValueUnchecked(candidate, props[i], vals[i]);
        }
        return candidate != null && candidate.is(owner) ? candidate : null;
    }

    /**
     * Treats the possible states as a row-major cartesian product in property order and collects the slice
     * selected by the fixed properties; returns null if the layout does not match that assumption.
     */
    private static List<BlockState> tryResolveCartesianSlice(List<BlockState> possibleStates, Collection<Property<?>> allProps, Property<?>[] fixedProps, Comparable<?>[] fixedVals, int propCount, int totalStates, Block owner) {
        int dim = allProps.size();
        Property<?>[] ordered = new Property[dim];
        int[] sizes = new int[dim];
        // sizes[d] is the value count of dimension d, and fixedOrdinal[d] is the position of its
        // fixed value, or -1 if the dimension is free.
        int[] fixedOrdinal = new int[dim];
        int idx = 0;
        long product = 1L;
        for (Property<?> p : allProps) {
            ordered[idx] = p;
            Collection<?> values = p.getPossibleValues();
            int sz = values.size();
            sizes[idx] = sz;
            product *= sz;
            if (product > totalStates) {
                return null;
            }

            int ordinal = -1;
            for (int f = 0; f < propCount; f++) {
                if (fixedProps[f] == p) {
                    ordinal = ordinalOf(values, fixedVals[f]);
                    if (ordinal < 0) {
                        return null;
                    }
                    break;
                }
            }
            fixedOrdinal[idx] = ordinal;
            idx++;
        }
        if (product != totalStates) {
            return null;
        }

        // Row-major strides with the last property fastest: for sizes 2, 3, 4 the strides are 12,
        // 4, 1, so state (a, b, c) sits at index 12a + 4b + c.
        int[] strides = new int[dim];
        int stride = 1;
        for (int d = dim - 1; d >= 0; d--) {
            strides[d] = stride;
            stride *= sizes[d];
        }

        // Fixed dimensions add up to the slice's first index, and free ones are kept for
        // enumeration. With the middle property of the 2, 3, 4 example fixed to ordinal 1,
        // baseIndex is 4, the free sizes are 2 and 4 with strides 12 and 1, and matchCount is 8.
        int baseIndex = 0;
        int freeCount = 0;
        int matchCount = 1;
        int[] freeSizes = new int[dim];
        int[] freeStrides = new int[dim];
        for (int d = 0; d < dim; d++) {
            if (fixedOrdinal[d] >= 0) {
                baseIndex += fixedOrdinal[d] * strides[d];
            } else {
                freeSizes[freeCount] = sizes[d];
                freeStrides[freeCount] = strides[d];
                matchCount *= sizes[d];
                freeCount++;
            }
        }

        // Verify the layout assumption on the first and last state of the slice
        BlockState sample = possibleStates.get(baseIndex);
        if (sample == null) {
            return null;
        }
        for (int f = 0; f < propCount; f++) {
            if (!Objects.equals(sample.getValue(fixedProps[f]), fixedVals[f])) {
                return null;
            }
        }
        if (matchCount > 1) {
            // Highest index of the slice: in the example, 1*12 + 3*1 = 15, so the end sample is
            // state 19.
            int lastOffset = 0;
            for (int k = 0; k < freeCount; k++) {
                lastOffset += (freeSizes[k] - 1) * freeStrides[k];
            }
            BlockState endSample = possibleStates.get(baseIndex + lastOffset);
            if (endSample == null) {
                return null;
            }
            for (int f = 0; f < propCount; f++) {
                if (!Objects.equals(endSample.getValue(fixedProps[f]), fixedVals[f])) {
                    return null;
                }
            }
        }

        List<BlockState> matched = new ArrayList<>(matchCount);
        collectCartesian(possibleStates, baseIndex, 0, freeCount, freeSizes, freeStrides, owner, matched);
        // An empty list means every slot was null or belonged to another block; the caller reports
        // this as an error and does not rescan.
        return matched.isEmpty() ? List.of() : List.copyOf(matched);
    }

    /**
     * Walks the free dimensions depth first, adding i times the stride for each choice. Free
     * dimensions are in property order with falling strides, so states come out in ascending
     * index, the order the linear scan gives.
     */
    private static void collectCartesian(List<BlockState> possibleStates, int index, int depth, int freeCount, int[] freeSizes, int[] freeStrides, Block owner, List<BlockState> out) {
        if (depth == freeCount) {
            BlockState state = possibleStates.get(index);
            if (state != null && state.is(owner)) {
                out.add(state);
            }
            return;
        }
        int sz = freeSizes[depth];
        int st = freeStrides[depth];
        int nextDepth = depth + 1;
        for (int i = 0; i < sz; i++) {
            collectCartesian(possibleStates, index + i * st, nextDepth, freeCount, freeSizes, freeStrides, owner, out);
        }
    }

    private static int ordinalOf(Collection<?> values, Comparable<?> target) {
        int i = 0;
        for (Object value : values) {
            if (Objects.equals(value, target)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Raw types let a wildcard property take a value the compiler cannot match to it; each value
     * was parsed by that same property's getValue.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BlockState setValueUnchecked(BlockState state, Property prop, Comparable value) {
        return (BlockState) state.setValue(prop, value);
    }
}
