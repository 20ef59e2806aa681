package fr.selranor.api.signal;

/**
 * The kinds of signal a SignalListener can be registered for; ALL accepts every kind.
 */
public enum SignalType {
    ALL
}
