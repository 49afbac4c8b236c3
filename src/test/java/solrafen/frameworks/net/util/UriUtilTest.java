/*
 * Checks UriUtil. createUri accepts only absolute URIs and percent-decodes the user info. The
 * logging helpers mask the password part, even in strings that fail to parse.
 */
package solrafen.frameworks.net.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URISyntaxException;

import org.junit.jupiter.api.Test;

class UriUtilTest
{
    @Test
    void parsesAbsoluteUrisAndRejectsOthers() throws Exception
    {
        assertEquals("bucket", UriUtil.createUri("s3://KEY:SECRET@bucket/a/b").getHost());
        assertEquals("KEY:a/b", UriUtil.createUri("s3://KEY:a%2Fb@bucket/x").getUserInfo());
        // URI syntax does not allow the space in the path, so parsing fails.
        assertThrows(URISyntaxException.class, () -> UriUtil.createUri("s3://bucket/a b"));
        assertThrows(URISyntaxException.class, () -> UriUtil.createUri("relative/path"));
        assertThrows(URISyntaxException.class, () -> UriUtil.createUri(null));
    }

    @Test
    void loggableUriAndErrorsHideThePassword()
    {
        assertEquals("s3://KEY:****@bucket/p", UriUtil.getLoggableURI("s3://KEY:SECRET@bucket/p"));
        // The password is masked even though it holds "/", "+" and "=" and the path has a space.
        assertEquals("azu://acct:****@c/p q", UriUtil.getLoggableURI("azu://acct:a/b+c==@c/p q"));
        assertEquals("s3://bucket/p", UriUtil.getLoggableURI("s3://bucket/p"));
        String bad = "s3://KEY:SECRET@bucket/a b";
        Exception e = assertThrows(URISyntaxException.class, () -> UriUtil.createUri(bad));
        String msg = UriUtil.parseUriErrorMessage(bad, e);
        assertFalse(msg.contains("SECRET"), msg);
        assertTrue(msg.contains("index 24"), msg);
    }
}
