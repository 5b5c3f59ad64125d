package fr.norroto.library;

/**
 * Callback invoked with a state and the outcome, as an Error.RET value, when the application changes
 * state.
 */
public interface ApplicationListener {
    public void onApplicationChangeState(int state, fr.norroto.library.error.Error.RET result);
}
