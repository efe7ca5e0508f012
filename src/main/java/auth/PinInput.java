/*
 * Carries an entered PIN and the secondary flag that PinValidator.verifyPin branches on.
 */
package auth;

public class PinInput {
    public String pin;
    public boolean secondary;

    public PinInput(String value, boolean second) {
        pin = value;
        secondary = second;
    }
}
