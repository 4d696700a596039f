/*
 * Concrete transformation service that ModLauncher loads for the early bootstrap. It inherits the
 * FML requirement, the instance check and the one-time bootstrap start from EarlyBootstrapService,
 * and adds only the list of class transformers to register.
 */
package com.nordetix.lightspeed.startup.bootstrap;

import com.nordetix.lightspeed.startup.bootstrap.transform.BlockStateCacheInvalidateTransformer;
import com.nordetix.lightspeed.startup.bootstrap.transform.BlockStateIdMapper121Transformer;
import com.nordetix.lightspeed.startup.bootstrap.transform.compat.DeduplicatorTransformer;
import com.nordetix.lightspeed.startup.bootstrap.transform.compat.ModelBakeEventHelperTransformer;
import com.nordetix.lightspeed.startup.bootstrap.transform.compat.ModelLocationBuilderTransformer;
import com.nordetix.lightspeed.startup.bootstrap.transform.compat.PackResourcesCacheEngineTransformer;
import com.nordetix.lightspeed.startup.bootstrap.transform.compat.StateVariantTransformer;
import com.nordetix.lightspeed.startup.bootstrap.transform.minecraft.ResourceLocationHashTransformer;
import com.nordetix.lightspeed.startup.bootstrap.transform.minecraft.StitcherComparatorTransformer;

import cpw.mods.modlauncher.api.ITransformer;

import java.util.List;

public final class BootstrapTransformationService extends EarlyBootstrapService {
    @Override
    public List<? extends ITransformer<?>> transformers() {
        // A new immutable list with fresh transformer instances is built on each call. The two
        // model-related compat transformers come from their forNeoForge factories rather than
        // constructors, and the rest are built directly.
        return List.of(
                ModelBakeEventHelperTransformer.forNeoForge(),
                ModelLocationBuilderTransformer.forNeoForge(),
                new ModelKeySetTransformer(),
                new BlockStateIdMapper121Transformer(),
                new StitcherComparatorTransformer(),
                new DeduplicatorTransformer(),
                new ResourceLocationHashTransformer(),
                new StateVariantTransformer(),
                new PackResourcesCacheEngineTransformer(),
                new BlockStateCacheInvalidateTransformer());
    }
}
