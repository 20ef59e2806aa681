/*
 * Base for signal handlers: each listener keeps one SignalType (ALL by default), and isRegistered
 * accepts a matching type, or any type when it holds ALL.
 */
package fr.selranor.api.signal;

//La méthode onSignalReceived indique le traitement du signal correspondant
public abstract class SignalListener {

    private SignalType type = SignalType.ALL;

    public SignalListener() {

    }

    public SignalListener(SignalType type) {
        this.type = type;
    }

    public boolean isRegistered(SignalType messageType) {
        return type.equals(messageType) || type.equals(SignalType.ALL);
    }

    public abstract void onSignalReceived(MessageSignal message);
}
