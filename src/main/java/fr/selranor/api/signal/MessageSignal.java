package fr.selranor.api.signal;

/**
 * A signal handed to SignalListener.onSignalReceived.
 */
public class MessageSignal {
}
