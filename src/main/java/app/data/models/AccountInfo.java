/*
 * Plain holder that LoginTask fills field by field from the login reply.
 */
package app.data.models;

/** The logged-in client's account, from the login reply. */
public class AccountInfo {
    public String userId, brokerId, clientCode, clientId, accountId, stopLimitFlag, accountName;

    public String getStopLimitFlag() {
        return stopLimitFlag;
    }
}
