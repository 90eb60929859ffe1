package app.sdk.payment.popup;

public class PopupPresenter {
    public final PopupHost host;

    public PopupPresenter(PopupHost host) {
        this.host = host;
    }
}
