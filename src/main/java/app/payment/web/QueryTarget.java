/*
 * Marker type for the status query holder; StatusQuery implements it.
 */
package app.payment.web;

public interface QueryTarget {
}
