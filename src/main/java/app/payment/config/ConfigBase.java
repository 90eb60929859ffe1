/*
 * Empty abstract base shared by the payment and query field holders.
 */
package app.payment.config;

public abstract class ConfigBase {

}
