package app.sdk.payment.popup;

public interface PopupHost {
}
