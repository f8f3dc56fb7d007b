/*
 * Extends IOException, so a receive loop that catches IOException also handles it.
 */
package mobi.torvarix.protogen.framework;

import java.io.IOException;

public class InvalidMessageTypeException extends IOException
{
    public InvalidMessageTypeException() {}
    public InvalidMessageTypeException(String s) {
        super(s);
    }
}
