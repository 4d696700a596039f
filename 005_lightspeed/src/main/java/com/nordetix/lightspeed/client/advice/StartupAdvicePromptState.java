package com.nordetix.lightspeed.client.advice;

import java.nio.file.Path;

/**
 * What the start-up advice screen shows and what its buttons do, apart from drawing. The loader-specific
 * work (writing the agent, saving the config) goes through {@link ConsentActions}.
 */
public final class StartupAdvicePromptState {
    /** Java releases before this one get the Java recommendation. */
    private static final int RECOMMENDED_JAVA = 21;

    public enum Phase {
        /** The agent is missing and can be written into the launcher profile once the user agrees. */
        CONSENT_REQUIRED,
        /** The agent argument is in the launcher profile; it takes effect on the next launch. */
        INSTALLED_NEEDS_RESTART,
        /** No launcher profile can be written: the user adds the arguments by hand. */
        MANUAL_REQUIRED,
        /** The agent is active; only the Java recommendation remains. */
        JAVA_ONLY
    }

    public interface ConsentActions {
        InstallOutcome writeAgentArguments();

        String manualJvmArguments();

        String installedLauncherDescription();

        Path agentDirectory();

        boolean isSuppressed();

        void setSuppressed(boolean suppressed);
    }

    public record InstallOutcome(boolean manualConfigurationRequired, String installedLauncherDescription) {
    }

    private final ConsentActions actions;
    private final int javaFeature;
    private Phase phase;
    private boolean tutorialVisible;
    private boolean dontShowAgain;
    private String installedLauncherDescription;

    public StartupAdvicePromptState(ConsentActions actions, int javaFeature, boolean agentMissing, boolean installEnabled,
                                    boolean manualConfigurationRequired) {
        this.actions = actions;
        this.javaFeature = javaFeature;
        this.dontShowAgain = actions.isSuppressed();
        // With consent already given (installEnabled) the argument was written on an earlier run; only a
        // restart from the launcher is missing.
        this.phase = !agentMissing ? Phase.JAVA_ONLY
                : manualConfigurationRequired ? Phase.MANUAL_REQUIRED
                : installEnabled ? Phase.INSTALLED_NEEDS_RESTART
                : Phase.CONSENT_REQUIRED;
    }

    /** There is advice while the agent is missing or Java is older than recommended. */
    public static boolean hasAdvice(int javaFeature, boolean agentMissing) {
        return agentMissing || javaFeature < RECOMMENDED_JAVA;
    }

    public Phase phase() {
        return phase;
    }

    public boolean java21Recommended() {
        return javaFeature < RECOMMENDED_JAVA;
    }

    public boolean showWriteButton() {
        return phase == Phase.CONSENT_REQUIRED;
    }

    public boolean tutorialVisible() {
        return tutorialVisible;
    }

    public void toggleTutorial() {
        tutorialVisible = !tutorialVisible;
    }

    public boolean dontShowAgain() {
        return dontShowAgain;
    }

    public void toggleDontShowAgain() {
        dontShowAgain = !dontShowAgain;
    }

    public String manualArguments() {
        return actions.manualJvmArguments();
    }

    public Path agentDirectory() {
        return actions.agentDirectory();
    }

    public String installedLauncherDescription() {
        return installedLauncherDescription != null ? installedLauncherDescription : actions.installedLauncherDescription();
    }

    /** Only while consent is asked: writes the agent, then shows where it went or the manual steps. */
    public void writeAgentArguments() {
        if (phase != Phase.CONSENT_REQUIRED) {
            return;
        }
        InstallOutcome outcome = actions.writeAgentArguments();
        installedLauncherDescription = outcome.installedLauncherDescription();
        phase = outcome.manualConfigurationRequired() ? Phase.MANUAL_REQUIRED : Phase.INSTALLED_NEEDS_RESTART;
        tutorialVisible = false;
    }

    /** Leaving the screen saves the "don't show again" choice. */
    public void skipAndApplySuppression() {
        actions.setSuppressed(dontShowAgain);
    }
}
