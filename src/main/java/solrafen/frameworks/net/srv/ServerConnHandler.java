package solrafen.frameworks.net.srv;

/**
 * Extension of {@link Runnable} used to handle connections made to server. Created by {@link ConnHandlerFactory}.
 * 
 * @see ConnHandlerFactory#createConnHandler(Connection)
 */
public interface ServerConnHandler extends Runnable
{
    public static abstract class Config {}

    /**
     * destroy is called from another thread, before the handler's thread is interrupted.
     */
    void destroy();
    boolean isRunning();
}
