/*
 * Callbacks a BrowseAction makes: actionStarts at construction, then actionFailed or
 * actionCompleted when run ends.
 */
package solrafen.frameworks.browse.job;

/**
 * Hears the life of a browse action.
 */
public interface BrowseActionListener<V> {
    void actionStarts(BrowseAction<V> pAction);

    void actionFailed(BrowseAction<V> pAction, String pMsg, Throwable pError);

    void actionCompleted(BrowseAction<V> pAction);
}
