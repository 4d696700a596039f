// Stand-in for the host (blaze3d), not its code: the render matrix stack, here only passed along.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
