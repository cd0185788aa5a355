package io.jalvato.statistics.page;

/**
 * The app's states as the session sees them. state is the number sent as exActiveStatus.
 */
public enum AppActiveState {
    OFF(0),
    INSTALL(1),
    DEEPLINKINSTALL(2),
    LAUNCH(3),
    DEEPLINKLAUNCH(4),
    FROEGROUND(5),
    BACKGROUND(6);

    public final int state;

    AppActiveState(int state) {
        this.state = state;
    }
}
