/*
 * IOException signalling use of a link that is closed, optionally wrapping the failure that
 * revealed it.
 */
package solrafen.frameworks.net.link;

import java.io.IOException;

public class LinkClosedException extends IOException
{
    public LinkClosedException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }

    public LinkClosedException(String pMessage) 
    {
        super(pMessage);
    }
    
}
