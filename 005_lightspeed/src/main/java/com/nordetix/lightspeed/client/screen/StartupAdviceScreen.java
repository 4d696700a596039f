/*
 * Full-screen prompt that shows startup advice and lets the player write bootstrap agent
 * arguments, read a manual setup guide, copy the JVM arguments or open the agent directory. The
 * layout and text depend on the phase and flags reported by StartupAdvicePromptState; each action
 * changes that state, then init rebuilds widgets and wrapped text lines. Text is drawn in a
 * scissored panel scrolled by mouse wheel. Dismissing, including by Escape, applies the
 * suppression choice and returns to the parent screen.
 */
package com.nordetix.lightspeed.client.screen;

import com.nordetix.lightspeed.client.advice.StartupAdvicePromptState;
import com.nordetix.lightspeed.config.LightspeedConfig;
import com.nordetix.lightspeed.startup.installation.BootstrapAgentInstaller;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Startup prompt for the bootstrap agent setup and the Java recommendation. The prompt logic is delegated to
 * {@link StartupAdvicePromptState}.
 */
public final class StartupAdviceScreen extends Screen {
    /**
     * Translation keys for every label; the two DONT_SHOW variants mark the toggle's current
     * state.
     */
    private static final Component TITLE = Component.translatable("screen.lightspeed.startup_advice.title");
    private static final Component WRITE_AGENT = Component.translatable("screen.lightspeed.startup_advice.write_agent");
    private static final Component SKIP = Component.translatable("screen.lightspeed.startup_advice.skip");
    private static final Component CLOSE = Component.translatable("screen.lightspeed.startup_advice.close");
    private static final Component MANUAL_GUIDE = Component.translatable("screen.lightspeed.startup_advice.manual_guide");
    private static final Component BACK_OVERVIEW = Component.translatable("screen.lightspeed.startup_advice.back_overview");
    private static final Component COPY = Component.translatable("screen.lightspeed.startup_advice.copy");
    private static final Component COPIED = Component.translatable("screen.lightspeed.startup_advice.copied");
    private static final Component OPEN_DIR = Component.translatable("screen.lightspeed.startup_advice.open_dir");
    private static final Component DONT_SHOW_OFF = Component.translatable("screen.lightspeed.startup_advice.dont_show_off");
    private static final Component DONT_SHOW_ON = Component.translatable("screen.lightspeed.startup_advice.dont_show_on");
    private static final Component ARGUMENTS_LABEL = Component.translatable("screen.lightspeed.startup_advice.arguments_label");
    private static final Component ARGUMENTS_UNAVAILABLE = Component.translatable("screen.lightspeed.startup_advice.arguments_unavailable");
    private static final Component SCROLL_HINT = Component.translatable("screen.lightspeed.startup_advice.scroll_hint");

    /**
     * Top y of the scrollable text panel; also the upper bound of the wheel-scroll band.
     */
    private static final int CONTENT_TOP = 34;
    /**
     * Space kept below the panel for the two button rows drawn at height - 54 and height - 28.
     */
    private static final int CONTENT_BOTTOM_OFFSET = 64;

    private final Screen parent;
    private final StartupAdvicePromptState state;
    /**
     * Wrapped text, one entry per 11-pixel row; rebuilt by rebuildLines on each init.
     */
    private final List<FormattedCharSequence> lines = new ArrayList<>();

    private Button copyButton;
    private Button toggleButton;
    /**
     * Kept across init so the copy button still reads COPIED after a relayout; reset only when
     * arguments are written.
     */
    private boolean copied;
    private int scrollOffset;
    /**
     * Pixels of text that fall below the visible panel; 0 disables scrolling and the hint.
     */
    private int maxScroll;

    public StartupAdviceScreen(Screen parent, int javaFeature, boolean agentMissing, boolean installEnabled,
                               boolean manualConfigurationRequired) {
        super(TITLE);
        this.parent = parent;
        this.state = new StartupAdvicePromptState(new NeoForgeConsentActions(), javaFeature, agentMissing,
                installEnabled, manualConfigurationRequired);
    }

    /**
     * Opened over the title screen once start-up has finished, when there is advice and the player has not
     * turned the recommendations off.
     */
    public static void openIfAdvised(Minecraft client) {
        // Runtime feature version, e.g. 17 when running on Java 17.
        int javaFeature = Runtime.version().feature();
        // Boolean.getBoolean is true only when the system property is set to "true", so any other
        // value or no value counts as the agent missing.
        boolean agentMissing = !Boolean.getBoolean("lightspeed.bootstrapAgent.active");
        // Opens the screen only when recommendations are not suppressed in config and the state
        // reports some advice for this Java version and agent status.
        if (!LightspeedConfig.COMMON.suppressStartupRecommendations.get()
                && StartupAdvicePromptState.hasAdvice(javaFeature, agentMissing)) {
            client.setScreen(new StartupAdviceScreen(client.gui.screen(), javaFeature, agentMissing,
                    LightspeedConfig.COMMON.installBootstrapAgent.get(), BootstrapAgentInstaller.manualConfigurationRequired()));
        }
    }

    @Override
    protected void init() {
        // init runs again after every action, so old widgets must be cleared before the layout is
        // added back.
        this.clearWidgets();
        int panelWidth = this.panelWidth();
        int left = (this.width - panelWidth) / 2;
        int gap = 6;
        int row1Y = this.height - 54;
        int row2Y = this.height - 28;

        // Reset because the write-button layout has no copy button; copyArguments checks it for
        // null.
        this.copyButton = null;
        if (this.state.tutorialVisible()) {
            // Three buttons share the row; with panelWidth 460 and gap 6, buttonW = 448 / 3 = 149
            // and the last button takes 460 - 310 = 150, soaking up the rounding remainder.
            int buttonW = (panelWidth - gap * 2) / 3;
            this.copyButton = this.addRenderableWidget(Button.builder(this.copied ? COPIED : COPY, b -> this.copyArguments())
                    .bounds(left, row1Y, buttonW, 20).build());
            // Copying is disabled when the state offers no manual arguments.
            this.copyButton.active = !this.state.manualArguments().isBlank();
            this.addRenderableWidget(Button.builder(OPEN_DIR, b -> this.openAgentDirectory())
                    .bounds(left + buttonW + gap, row1Y, buttonW, 20).build());
            this.addRenderableWidget(Button.builder(BACK_OVERVIEW, b -> this.toggleTutorial())
                    .bounds(left + (buttonW + gap) * 2, row1Y, panelWidth - (buttonW + gap) * 2, 20).build());
        } else if (this.state.showWriteButton()) {
            // Two-button row: for panelWidth 276, buttonW = 270 / 2 = 135 and the second button
            // gets 276 - 141 = 135.
            int buttonW = (panelWidth - gap) / 2;
            this.addRenderableWidget(Button.builder(WRITE_AGENT, b -> this.writeAgentArguments())
                    .bounds(left, row1Y, buttonW, 20).build());
            this.addRenderableWidget(Button.builder(MANUAL_GUIDE, b -> this.toggleTutorial())
                    .bounds(left + buttonW + gap, row1Y, panelWidth - buttonW - gap, 20).build());
        } else {
            int buttonW = (panelWidth - gap) / 2;
            this.addRenderableWidget(Button.builder(MANUAL_GUIDE, b -> this.toggleTutorial())
                    .bounds(left, row1Y, buttonW, 20).build());
            this.copyButton = this.addRenderableWidget(Button.builder(this.copied ? COPIED : COPY, b -> this.copyArguments())
                    .bounds(left + buttonW + gap, row1Y, panelWidth - buttonW - gap, 20).build());
            this.copyButton.active = !this.state.manualArguments().isBlank();
        }

        // Clamped to 140..200: panelWidth 276 gives 166, panelWidth 460 gives 200 with 254 left
        // for the dismiss button.
        int toggleW = Math.min(200, Math.max(140, panelWidth - 110));
        this.toggleButton = this.addRenderableWidget(Button.builder(this.state.dontShowAgain() ? DONT_SHOW_ON : DONT_SHOW_OFF,
                        b -> this.toggleDontShowAgain())
                .bounds(left, row2Y, toggleW, 20).build());
        // Only the installed-needs-restart phase labels the dismiss button CLOSE; every other
        // phase shows SKIP.
        Component dismissLabel = this.state.phase() == StartupAdvicePromptState.Phase.INSTALLED_NEEDS_RESTART
                ? CLOSE
                : SKIP;
        this.addRenderableWidget(Button.builder(dismissLabel, b -> this.dismiss())
                .bounds(left + toggleW + gap, row2Y, panelWidth - toggleW - gap, 20).build());
        // Text width leaves an 8-pixel margin on each side, matching the x offset used in render.
        this.rebuildLines(panelWidth - 16);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel events are taken only inside the panel's vertical band and only when there is
        // something to scroll; otherwise they go to the default handling.
        if (this.maxScroll > 0 && mouseY >= CONTENT_TOP && mouseY <= this.contentBottom()) {
            // One wheel notch (scrollY 1) moves the text 16 pixels toward the top; the result is
            // clamped to 0..maxScroll.
            this.scrollOffset = Mth.clamp(this.scrollOffset - (int) (scrollY * 16), 0, this.maxScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int panelWidth = this.panelWidth();
        int left = (this.width - panelWidth) / 2;
        int bottom = this.contentBottom();
        // Header strip behind the title, then the darker text panel; both colors carry alpha in
        // their top byte.
        graphics.fill(left - 6, 8, left + panelWidth + 6, CONTENT_TOP - 2, 0x900B1018);
        graphics.fill(left, CONTENT_TOP, left + panelWidth, bottom, 0xB80B1018);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 16, 0xFFFFFF);
        // Clipping to the panel inset by 4 pixels hides rows scrolled above or below the panel.
        graphics.enableScissor(left + 4, CONTENT_TOP + 4, left + panelWidth - 4, bottom - 4);
        int y = CONTENT_TOP + 8 - this.scrollOffset;
        for (FormattedCharSequence line : this.lines) {
            graphics.drawString(this.font, line, left + 8, y, 0xEAEAEA);
            // This 11-pixel step must match the row height used for maxScroll in rebuildLines.
            y += 11;
        }
        graphics.disableScissor();
        if (this.maxScroll > 0) {
            graphics.drawCenteredString(this.font, SCROLL_HINT, this.width / 2, bottom - 12, 0xA8B8C8);
        }
    }

    @Override
    public void onClose() {
        // Escape and other close requests go through dismiss, so the suppression choice is applied
        // on every way out.
        this.dismiss();
    }

    private void writeAgentArguments() {
        this.state.writeAgentArguments();
        this.copied = false;
        this.scrollOffset = 0;
        // Rebuilds widgets and text because the state may now be in a different phase with
        // different buttons.
        this.init();
    }

    private void toggleTutorial() {
        this.state.toggleTutorial();
        // Switching views resets scrolling so the new text starts at its first line.
        this.scrollOffset = 0;
        this.init();
    }

    private void toggleDontShowAgain() {
        this.state.toggleDontShowAgain();
        // Only the label changes, so the button is updated in place instead of rebuilding the
        // layout.
        if (this.toggleButton != null) {
            this.toggleButton.setMessage(this.state.dontShowAgain() ? DONT_SHOW_ON : DONT_SHOW_OFF);
        }
    }

    private void copyArguments() {
        String arguments = this.state.manualArguments();
        // Nothing is copied without a client or with blank arguments, and the label stays as it
        // was.
        if (this.minecraft == null || arguments.isBlank()) {
            return;
        }
        this.minecraft.keyboardHandler.setClipboard(arguments);
        this.copied = true;
        if (this.copyButton != null) {
            this.copyButton.setMessage(COPIED);
        }
    }

    private void openAgentDirectory() {
        Path dir = this.state.agentDirectory();
        try {
            // Creating the directory first lets the platform file opener show it even on first
            // use.
            Files.createDirectories(dir);
            Util.getPlatform().openFile(dir.toFile());
        } catch (Exception exception) {
            // Best effort: the agent directory path is also rendered in the tutorial steps.
        }
    }

    private void dismiss() {
        // The state applies the skip and suppression before the parent screen is restored.
        this.state.skipAndApplySuppression();
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    private int panelWidth() {
        // Panel is the screen width minus 24, kept between 260 and 460: width 300 gives 276, width
        // 1000 gives 460.
        return Math.min(460, Math.max(260, this.width - 24));
    }

    private int contentBottom() {
        // Keeps the panel at least 40 pixels tall; height 240 gives max(74, 176) = 176.
        return Math.max(CONTENT_TOP + 40, this.height - CONTENT_BOTTOM_OFFSET);
    }

    private void rebuildLines(int textWidth) {
        this.lines.clear();
        if (this.state.tutorialVisible()) {
            this.addWrapped(Component.translatable("screen.lightspeed.startup_advice.tutorial_title"), textWidth);
            this.lines.add(FormattedCharSequence.EMPTY);
            // In the manual-required phase the guide repeats the manual message ahead of the
            // steps.
            if (this.state.phase() == StartupAdvicePromptState.Phase.MANUAL_REQUIRED) {
                this.addWrapped(Component.translatable("screen.lightspeed.startup_advice.message.manual"), textWidth);
                this.lines.add(FormattedCharSequence.EMPTY);
            }
            this.addWrapped(Component.translatable("screen.lightspeed.startup_advice.tutorial_steps",
                    this.state.agentDirectory().toString()), textWidth);
            this.appendArgumentsSection(textWidth);
        } else {
            switch (this.state.phase()) {
                case CONSENT_REQUIRED -> {
                    this.addWrapped(Component.translatable("screen.lightspeed.startup_advice.message.consent"), textWidth);
                    this.lines.add(FormattedCharSequence.EMPTY);
                    this.addWrapped(Component.translatable("screen.lightspeed.startup_advice.message.supported_list"), textWidth);
                    // The Java note is added only when the state recommends Java 21, and it shows
                    // the running feature version.
                    if (this.state.java21Recommended()) {
                        this.lines.add(FormattedCharSequence.EMPTY);
                        this.addWrapped(Component.translatable("screen.lightspeed.startup_advice.message.java_note",
                                Runtime.version().feature()), textWidth);
                    }
                }
                case INSTALLED_NEEDS_RESTART -> {
                    this.addWrapped(Component.translatable("screen.lightspeed.startup_advice.message.installed",
                            this.state.installedLauncherDescription()), textWidth);
                    this.appendArgumentsSection(textWidth);
                }
                case MANUAL_REQUIRED -> {
                    this.addWrapped(Component.translatable("screen.lightspeed.startup_advice.message.manual"), textWidth);
                    this.appendArgumentsSection(textWidth);
                }
                case JAVA_ONLY -> this.addWrapped(
                        Component.translatable("screen.lightspeed.startup_advice.message.java_only"), textWidth);
            }
        }
        // Rows drawn from CONTENT_TOP + 8 with 8 more pixels below; e.g. contentBottom 176 gives
        // 126 visible pixels.
        int visibleHeight = this.contentBottom() - CONTENT_TOP - 16;
        // With 20 rows at 11 pixels (220) and 126 visible, maxScroll is 94; fewer rows give 0.
        this.maxScroll = Math.max(0, this.lines.size() * 11 - visibleHeight);
        // Clamped again because a new text or screen size can shrink maxScroll below the old
        // offset.
        this.scrollOffset = Mth.clamp(this.scrollOffset, 0, this.maxScroll);
    }

    private void appendArgumentsSection(int textWidth) {
        this.lines.add(FormattedCharSequence.EMPTY);
        this.lines.addAll(this.font.split(ARGUMENTS_LABEL, textWidth));
        String arguments = this.state.manualArguments();
        this.addWrapped(arguments.isBlank() ? ARGUMENTS_UNAVAILABLE : Component.literal(arguments), textWidth);
    }

    private void addWrapped(Component component, int textWidth) {
        // Splitting with limit -1 keeps trailing empty strings, so "a\n\nb\n" yields a, blank, b,
        // blank; each newline in the translated text makes a paragraph break.
        for (String paragraph : component.getString().split("\n", -1)) {
            // Empty paragraphs are added as an explicit blank row so spacing between paragraphs is
            // kept.
            if (paragraph.isEmpty()) {
                this.lines.add(FormattedCharSequence.EMPTY);
            } else {
                this.lines.addAll(this.font.split(Component.literal(paragraph), textWidth));
            }
        }
    }

    private static final class NeoForgeConsentActions implements StartupAdvicePromptState.ConsentActions {
        @Override
        public StartupAdvicePromptState.InstallOutcome writeAgentArguments() {
            // Consent is saved to config before the installer runs; the outcome is then read back
            // from the installer.
            LightspeedConfig.COMMON.installBootstrapAgent.set(true);
            LightspeedConfig.COMMON.installBootstrapAgent.save();
            BootstrapAgentInstaller.installFromUserConsent();
            return new StartupAdvicePromptState.InstallOutcome(
                    BootstrapAgentInstaller.manualConfigurationRequired(),
                    BootstrapAgentInstaller.installedLauncherDescription());
        }

        @Override
        public String manualJvmArguments() {
            return BootstrapAgentInstaller.manualJvmArguments();
        }

        @Override
        public String installedLauncherDescription() {
            return BootstrapAgentInstaller.installedLauncherDescription();
        }

        @Override
        public Path agentDirectory() {
            return BootstrapAgentInstaller.agentDirectory();
        }

        @Override
        public boolean isSuppressed() {
            return LightspeedConfig.COMMON.suppressStartupRecommendations.get();
        }

        @Override
        public void setSuppressed(boolean suppressed) {
            // Writes and saves only when the value changes, so repeated calls do not rewrite the
            // config.
            if (LightspeedConfig.COMMON.suppressStartupRecommendations.get() != suppressed) {
                LightspeedConfig.COMMON.suppressStartupRecommendations.set(suppressed);
                LightspeedConfig.COMMON.suppressStartupRecommendations.save();
            }
        }
    }
}
