/*
 * Holds the options the engine reads on each tick as a plain mutable bean. The setters store what
 * they are given with no null or range check, so bounds such as the scaffold range's limit are
 * applied by whatever reads the value.
 */
package ru.welrevex.core.config;

/**
 * The module's options as the caller sets them; it starts disabled, in SCAFFOLD mode with the
 * VANILLA scaffold mode, so the engine always finds a mode to switch on.
 */
public final class SafeWalkSettings {
    /**
     * Starts false; the tests expect a disabled engine to return an idle plan while still tracking
     * the block under the feet.
     */
    private boolean enabled;
    private boolean noDelay;
    private SafeWalkMode mode = SafeWalkMode.SCAFFOLD;
    private boolean autoClick;
    private int forwardLength = 1;
    private ScaffoldMode scaffoldMode = ScaffoldMode.VANILLA;
    /**
     * Default 1; the tests expect VANILLA to clamp it to 3 and SINGLE to ignore it.
     */
    private int scaffoldRange = 1;
    private boolean disableOnJump;
    /**
     * When set, the tests expect autoDisable once previousY minus y exceeds 0.4: a drop of 0.4375
     * triggers it, 0.375 does not.
     */
    private boolean disableOnFall;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isNoDelay() {
        return noDelay;
    }

    public void setNoDelay(boolean noDelay) {
        this.noDelay = noDelay;
    }

    public SafeWalkMode getMode() {
        return mode;
    }

    public void setMode(SafeWalkMode mode) {
        this.mode = mode;
    }

    public boolean isAutoClick() {
        return autoClick;
    }

    public void setAutoClick(boolean autoClick) {
        this.autoClick = autoClick;
    }

    public int getForwardLength() {
        return forwardLength;
    }

    public void setForwardLength(int forwardLength) {
        this.forwardLength = forwardLength;
    }

    public ScaffoldMode getScaffoldMode() {
        return scaffoldMode;
    }

    public void setScaffoldMode(ScaffoldMode scaffoldMode) {
        this.scaffoldMode = scaffoldMode;
    }

    public int getScaffoldRange() {
        return scaffoldRange;
    }

    public void setScaffoldRange(int scaffoldRange) {
        this.scaffoldRange = scaffoldRange;
    }

    public boolean isDisableOnJump() {
        return disableOnJump;
    }

    public void setDisableOnJump(boolean disableOnJump) {
        this.disableOnJump = disableOnJump;
    }

    public boolean isDisableOnFall() {
        return disableOnFall;
    }

    public void setDisableOnFall(boolean disableOnFall) {
        this.disableOnFall = disableOnFall;
    }
}
