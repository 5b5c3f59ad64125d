package fr.norroto.library;

/**
 * Callback invoked with an id and the outcome, as an Error.RET value, when the application changes
 * state.
 */
public interface ApplicationListener {
    public void onApplicationChangeState(int id, fr.norroto.library.error.Error.RET result);
}
