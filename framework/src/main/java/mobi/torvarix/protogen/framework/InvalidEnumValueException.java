/*
 * A checked IOException subtype, so it travels through the same handlers as I/O failures.
 */
package mobi.torvarix.protogen.framework;

import java.io.IOException;

public class InvalidEnumValueException extends IOException
{
    public InvalidEnumValueException() {}
    public InvalidEnumValueException(String s) {
        super(s);
    }
}
