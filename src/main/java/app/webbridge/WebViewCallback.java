/*
 * Screen-state operations that a client may invoke on its host view.
 */
package app.webbridge;

public interface WebViewCallback {
    void showMessage(String message);
    void showNoConnection();
    void showContent();
}
