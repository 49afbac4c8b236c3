/*
 * Holds the settings of a browse session, which adds nothing to the session uuid kept by
 * SessionConfig.
 */
package solrafen.transfer.proxy.session;

/**
 * Settings of a browse session.
 */
public class BrowseSessionConfig extends SessionConfig
{
    public BrowseSessionConfig(String pSessionUuid)
    {
        super(pSessionUuid);
    }

    /**
     * @return the config, or a new one without uuid for null.
     */
    public static BrowseSessionConfig ensureDefaults(BrowseSessionConfig pConfig)
    {
        // A null config gives a fresh default one with a null uuid, so callers never have to check
        // for null.
        return pConfig == null ? new BrowseSessionConfig(null) : pConfig;
    }
}
