package app.masterpass;

/**
 * Marker interface for the MasterPass screen.
 */
public interface MasterPassHost {
}
