package solrafen.frameworks.ipc.link;

/**
 * Handles the messages received on one connection. The protocol handler asks isFinished before
 * dispatching a message, and again after sending its reply.
 */
public interface Dispatcher<T> {


    /**
     * Dispatch the defined message by returning a reply or null if no reply is required.
     * @param pMsg a received message that requires handling
     * @return the reply, or null if no reply needs to be sent.
     */
    public T dispatch(T pMsg) throws Exception;

    /**
     * Determine whether the received message is finished with the connection
     * @param pMsg the message received
     * @return TRUE if the server should close the connection and stop listening
     * FALSE if the server should continue listening and receiving
     * messages on the connection.
     */
    public boolean isFinished(T pMsg);

    /**
     * Clean up any resources
     */
    public void destroy();
}
