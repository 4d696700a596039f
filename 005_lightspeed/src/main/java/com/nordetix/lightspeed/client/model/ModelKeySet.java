package com.nordetix.lightspeed.client.model;

import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

/**
 * The insertion-ordered set that the model loading classes allocate for model keys.
 * ModelKeySetTransformer swaps it in for their {@code new ObjectLinkedOpenHashSet(...)} calls, so
 * it keeps the three constructors those calls use.
 */
public class ModelKeySet<K> extends ObjectLinkedOpenHashSet<K> {
    public ModelKeySet() {
        super();
    }

    public ModelKeySet(int expected) {
        super(expected);
    }

    public ModelKeySet(int expected, float loadFactor) {
        super(expected, loadFactor);
    }
}
