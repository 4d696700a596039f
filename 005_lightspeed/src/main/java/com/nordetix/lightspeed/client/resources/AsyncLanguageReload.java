package com.nordetix.lightspeed.client.resources;

import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.client.resources.language.LanguageInfo;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Shared contract for hosts that prepare a language reload ahead of applying it.
 */
public final class AsyncLanguageReload {
    private AsyncLanguageReload() {}

    /**
     * Host that can prepare a language and later run a task with that prepared language applied.
     */
    public interface PreparedHost {
        /**
         * Preparation happens ahead of time. The prepared value is later passed back to run a task
         * with that language applied.
         */
        PreparedLanguage lightspeed$prepareLanguage(
                ResourceManager resourceManager, String expectedLanguageCode);

        void lightspeed$runWithPreparedLanguage(
                PreparedLanguage prepared, Runnable task);
    }

    /**
     * Language state prepared for a resource manager and an expected language code.
     */
    public record PreparedLanguage(
            ResourceManager resourceManager,
            String expectedCode,
            Map<String, LanguageInfo> languages,
            List<String> loadOrder,
            boolean bidirectional,
            ClientLanguage clientLanguage) {
        /**
         * A prepared language can be reused only if both the bidirectional flag and the load order
         * match. List equality is element-wise, so the same codes in a different order do not
         * match. expectedCode is not compared here.
         */
        public boolean matchesOrder(List<String> actualOrder, boolean actualBidirectional) {
            return this.bidirectional == actualBidirectional
                    && this.loadOrder.equals(actualOrder);
        }
    }
}
