/*
 * Holds a command reply's status code with a failure and an error message; callers choose which
 * message to show by the code.
 */
package app.api.order;

/** Outcome of an order command (cancel): code "1" success, "2" failMessage, other errorMessage. */
public class OrderCommandStatus {
    public String failMessage;
    public String errorMessage;
    public String statusCode;
}
