package app.state;

/**
 * Process-wide request state.
 */
public class RequestFlags {

    // true while the loading overlay is being shown
    public static boolean showingOverlay;
}
