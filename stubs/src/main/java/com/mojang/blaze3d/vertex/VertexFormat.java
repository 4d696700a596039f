// Stand-in for the host (blaze3d), not its code: a vertex layout, reduced to its attribute names in order.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<String> attributeNames;

    public VertexFormat(List<String> attributeNames) {
        this.attributeNames = List.copyOf(attributeNames);
    }

    public List<String> getElementAttributeNames() {
        return attributeNames;
    }
}
