/*
 * Checks StartupAdvicePromptState against a fake ConsentActions that logs each write and each
 * suppression change in calls, so the tests can assert which side effects the state caused and in
 * what order. The first test maps constructor arguments to a starting Phase and checks the static
 * hasAdvice. The second drives the state through writing the agent arguments, a write that still
 * needs manual setup, and applying the don't-show-again choice.
 */
package com.nordetix.lightspeed.client.advice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.nordetix.lightspeed.client.advice.StartupAdvicePromptState.Phase;

import org.junit.jupiter.api.Test;

class StartupAdvicePromptStateTest {
    /**
     * Fake actions: manualAfterWrite picks the outcome a write reports, and suppressed is what
     * isSuppressed answers. setSuppressed only logs its argument and never changes that field.
     */
    private static final class Actions implements StartupAdvicePromptState.ConsentActions {
        final List<String> calls = new ArrayList<>();
        boolean manualAfterWrite;
        boolean suppressed;

        @Override
        public StartupAdvicePromptState.InstallOutcome writeAgentArguments() {
            calls.add("write");
            return new StartupAdvicePromptState.InstallOutcome(manualAfterWrite, "Prism (instance.cfg)");
        }

        @Override
        public String manualJvmArguments() {
            return "-javaagent:/a.jar";
        }

        @Override
        public String installedLauncherDescription() {
            return "detected";
        }

        @Override
        public Path agentDirectory() {
            return Path.of("agent");
        }

        @Override
        public boolean isSuppressed() {
            return suppressed;
        }

        @Override
        public void setSuppressed(boolean suppressed) {
            calls.add("suppressed=" + suppressed);
        }
    }

    @Test
    void startingPhaseFollowsAgentConsentAndLauncher() {
        Actions actions = new Actions();
        // Each later case differs by one flag. (21, true, true, true) needs manual setup, turning
        // the last argument to false counts as installed, and also turning the fourth to false
        // asks for consent.
        assertEquals(Phase.JAVA_ONLY, new StartupAdvicePromptState(actions, 17, false, false, true).phase());
        assertEquals(Phase.MANUAL_REQUIRED, new StartupAdvicePromptState(actions, 21, true, true, true).phase());
        StartupAdvicePromptState installed = new StartupAdvicePromptState(actions, 21, true, true, false);
        assertEquals(Phase.INSTALLED_NEEDS_RESTART, installed.phase());
        assertEquals("detected", installed.installedLauncherDescription());
        StartupAdvicePromptState consent = new StartupAdvicePromptState(actions, 21, true, false, false);
        assertEquals(Phase.CONSENT_REQUIRED, consent.phase());
        assertTrue(consent.showWriteButton());
        assertFalse(consent.java21Recommended());
        // The int argument drives java21Recommended: 17 gives true here, while 21 with consent
        // pending gives false.
        assertTrue(new StartupAdvicePromptState(actions, 17, false, false, false).java21Recommended());

        // hasAdvice is false for 21 with false, but 17 with false and 25 with true both give
        // advice.
        assertFalse(StartupAdvicePromptState.hasAdvice(21, false));
        assertTrue(StartupAdvicePromptState.hasAdvice(17, false));
        assertTrue(StartupAdvicePromptState.hasAdvice(25, true));
    }

    @Test
    void writingMovesOnOnceAndLeavingAppliesTheChoice() {
        Actions actions = new Actions();
        StartupAdvicePromptState state = new StartupAdvicePromptState(actions, 21, true, false, false);
        // The tutorial is opened first so the write can be seen closing it.
        state.toggleTutorial();
        state.writeAgentArguments();
        assertEquals(Phase.INSTALLED_NEEDS_RESTART, state.phase());
        assertFalse(state.tutorialVisible());
        assertFalse(state.showWriteButton());
        assertEquals("Prism (instance.cfg)", state.installedLauncherDescription());
        // A second write after the install is ignored, so actions logs a single write.
        state.writeAgentArguments();
        assertEquals(List.of("write"), actions.calls);

        actions.manualAfterWrite = true;
        // When the write's outcome reports manual setup, the state needs manual steps instead of a
        // restart.
        StartupAdvicePromptState failed = new StartupAdvicePromptState(actions, 21, true, false, false);
        failed.writeAgentArguments();
        assertEquals(Phase.MANUAL_REQUIRED, failed.phase());

        actions.suppressed = true;
        StartupAdvicePromptState suppressed = new StartupAdvicePromptState(actions, 17, false, false, false);
        assertTrue(suppressed.dontShowAgain());
        // Starts true because isSuppressed says so. The toggle makes it false, and skipping hands
        // that choice to setSuppressed as the last logged call.
        suppressed.toggleDontShowAgain();
        suppressed.skipAndApplySuppression();
        assertEquals("suppressed=false", actions.calls.get(actions.calls.size() - 1));
    }
}
