/*
 * Marker type for the hosting screen; PaymentPresenter casts it to PaymentActivity.
 */
package app.payment.web;

public interface PaymentHost {
}
