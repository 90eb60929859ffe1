package app.webbridge;

/**
 * Marker interface for the view that gateway response listeners refer to.
 */
public interface WebViewTarget {
}
