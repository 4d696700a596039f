// Stand-in for ModernFix (another mod), not its code: the interface its mixin gives every block state.
package org.embeddedt.modernfix.duck;

public interface IBlockState {
    void clearCache();
}
