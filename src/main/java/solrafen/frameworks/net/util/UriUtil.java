/*
 * Parses client URI strings and makes forms of them fit for logs. getLoggableURI masks the
 * password with a regex over the raw string, and parseUriErrorMessage builds error text without
 * repeating the input in the clear.
 */
package solrafen.frameworks.net.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URI parsing for client requests, and URI forms safe to log: the password part of the user info
 * never reaches a log.
 */
public final class UriUtil
{
    /** scheme://user:password@ : the password, up to the first '@', is group 2. */
    private static final Pattern USER_INFO = Pattern.compile("^([^:/?#]+://[^:/?#@]*:)([^@]*)@");

    private static final String HIDDEN = "****";

    private UriUtil()
    {
    }

    /**
     * Parses an absolute URI.
     *
     * @throws URISyntaxException when the string is not an absolute URI.
     */
    public static URI createUri(String pUri) throws URISyntaxException
    {
        if (pUri == null)
        {
            throw new URISyntaxException("null", "No URI");
        }
        // The URI constructor rejects malformed strings itself; the scheme check then also rejects
        // relative references such as a bare path, reporting index 0.
        URI result = new URI(pUri);
        if (result.getScheme() == null)
        {
            throw new URISyntaxException(pUri, "No scheme", 0);
        }
        return result;
    }

    /**
     * @return the URI with its password replaced, or null for null.
     */
    public static String getLoggableURI(String pUri)
    {
        if (pUri == null)
        {
            return null;
        }
        Matcher m = USER_INFO.matcher(pUri);
        return m.find() ? m.replaceFirst(Matcher.quoteReplacement(m.group(1) + HIDDEN + "@")) : pUri;
    }

    /**
     * @return a message suffix describing the parse error, without the raw URI.
     */
    public static String parseUriErrorMessage(String pUri, Throwable pError)
    {
        if (pError instanceof URISyntaxException)
        {
            URISyntaxException e = (URISyntaxException)pError;
            // Only the reason and index are used, because this exception's own message repeats the
            // whole input.
            return " (" + e.getReason() + (e.getIndex() >= 0 ? " at index " + e.getIndex() : "") + ")";
        }
        String msg = pError == null ? null : pError.getMessage();
        if (msg != null && pUri != null && pUri.length() > 0)
        {
            msg = msg.replace(pUri, getLoggableURI(pUri));
        }
        return " (" + msg + ")";
    }
}
