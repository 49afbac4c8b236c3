package solrafen.transfer.proxy;

import solrafen.browse.BrowseHandler;
import solrafen.transfer.proxy.session.BrowseSessionConfig;
import solrafen.transfer.proxy.session.TransferSessionConfig;

/**
 * provider for the trap handler.
 *
 */
public interface TrapHandlerFactory {

    /**
     * provide the trap services.
     * @return trap services
     */
    TrapServices getTrapServices();

    /**
     * create a new trap handler.
     * @param p_Config the trap config
     * @return trap handler
     */
    TrapHandler createTrapHandler(TransferSessionConfig p_Config);

    /**
     * create a new browse handler.
     * @param p_Config the browse config
     * @return browse handler
     */
    BrowseHandler createBrowseHandler(BrowseSessionConfig p_Config);

}
