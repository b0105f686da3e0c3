package pl.prilatro.obvolor.portal.models;

/**
 * Request body of ApiConnector.unlockParentControl, /subscriber/adult/pin.
 */
public class ParentPin {

    private final String pin;

    public ParentPin(String pin) {
        this.pin = pin;
    }
}
