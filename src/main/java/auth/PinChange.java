/*
 * Holds a new PIN, its confirmation entry and the primary flag that PinValidator.savePin reads.
 */
package auth;

public class PinChange {
    public String pin;
    public String confirmation;
    public boolean primary;

    public PinChange(String pin, String confirmation, boolean primary) {
        this.pin = pin;
        this.confirmation = confirmation;
        this.primary = primary;
    }
}
