/*
 * Runs one connection's request/reply exchange over a Link. The constructor builds the link
 * through createLink, handshakeAccepting stores the dispatcher the subclass supplies, and each
 * listen call receives one message, dispatches it and sends back any reply. Both the subclass
 * isFinished and the dispatcher's isFinished can end the exchange, and listen returns false once
 * either says so or receive yields null. close destroys the dispatcher, then closes the link, then
 * runs the superclass close.
 */
package solrafen.frameworks.ipc.link;

import solrafen.frameworks.ipc.ProtocolHandler;
import solrafen.frameworks.net.link.Link;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base Link Protocol Handling
 *
 * Subclasses must implement
 * doHandshakeAccepting()
 * isFinished()
 * replyOnDispatchError()
 * createLink()
 *
 */
public abstract class LinkProtocolHandler<T> extends ProtocolHandler
{
    private static final Logger sLog = LoggerFactory.getLogger(LinkProtocolHandler.class);

    private final Link<T> mServerLink;
    private Dispatcher<T> mDispatcher;

    protected LinkProtocolHandler(ProtocolConfig pConfig) throws IOException
    {
        super(pConfig);
        // createLink runs inside this constructor, before any field initializers of the subclass
        // have run, so an implementation may only use state the superclass constructor has already
        // set up, such as the protocol config.
        mServerLink = createLink();
    }

    protected abstract Link<T> createLink() throws IOException;

    protected Link<T> getLink()
    {
        return mServerLink;
    }

    protected Dispatcher<T> getDispatcher()
    {
        return mDispatcher;
    }


    @Override
    protected void close() throws IOException
    {
        // The dispatcher is null if the handshake never ran or returned none, so it is destroyed
        // only when present.
        if (mDispatcher != null) mDispatcher.destroy();
        mServerLink.close();
        super.close();
    }

    protected abstract Dispatcher<T> doHandshakeAccepting() throws IOException;



    @Override
    protected final boolean handshakeAccepting() throws IOException
    {
        if (sLog.isDebugEnabled()) sLog.debug("HandshakeAccepting..");
        // A null dispatcher makes this return false, meaning the handshake failed; listen must not
        // be called then, since it uses the dispatcher without a null check.
        mDispatcher = doHandshakeAccepting();
        if (sLog.isDebugEnabled())
        {
            sLog.debug("handshakeAccepting returned dispatcher: " + mDispatcher);
        }
        return (mDispatcher != null);
    }


    @Override
    protected final boolean listen() throws IOException
    {
        final T msg = receive();
        if (sLog.isTraceEnabled())
        {
            String name = (msg == null ? "" : msg.getClass().getSimpleName());
            sLog.trace("listen - received [" + name + "].");
        }

        if (msg == null) return false;
        boolean result = !mDispatcher.isFinished(msg);	// don't dispatch if finished - dispatcher should terminate the connection
        if (result)
        {
            T reply = null;
            try
            {
                reply = mDispatcher.dispatch(msg);
            }
            catch (Exception ex)
            {
                sLog.error("listen - error while dispatching "
                        + msg.getClass().getSimpleName(),
                        ex);
                // A failed dispatch is logged and replaced by whatever the subclass builds from
                // the exception; null there means nothing is sent.
                reply = replyOnDispatchError(ex);
            }
            result = !isFinished(msg);	// don't reply if finished - dispatcher should terminate the connection
            if (reply != null && result)
            {
                if (sLog.isTraceEnabled()) sLog.trace("listen - reply: " + reply);
                send(reply);
                // Listening continues only if neither the handler nor the dispatcher considers the
                // sent reply final; with no reply sent, result keeps the value from the check
                // above.
                result = !isFinished(reply) && !mDispatcher.isFinished(reply);
            }
        }

        return result;
    }




    protected abstract T replyOnDispatchError(Throwable pEx);



    protected T receive() throws IOException
    {
        if (mServerLink.isConnected())
        {
            try
            {
                return mServerLink.receive();
            }
            catch (IOException io)
            {
                // An IOException on a link that is still connected propagates; one that coincides
                // with disconnection is reported as null, which makes listen end quietly.
                if (mServerLink.isConnected()) throw io;
                else return null;
            }
        }
        return null;
    }

    protected void send(T pMessage) throws IOException
    {
        mServerLink.send(pMessage);
    }


    protected abstract boolean isFinished(T pMsg);
}
