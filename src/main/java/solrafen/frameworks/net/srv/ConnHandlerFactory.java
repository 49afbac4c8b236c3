package solrafen.frameworks.net.srv;

import solrafen.frameworks.net.connect.Connection;

import java.io.IOException;

/**
 * Implemented by classes that create {@link ServerConnHandler}s for handling connections made to the server.
 * @see ServerConnHandler
 */
public interface ConnHandlerFactory 
{
    /**
     * Called on the accept thread; a throw here stops the whole server.
     */
    ServerConnHandler createConnHandler(Connection pConnection) throws IOException;
}
