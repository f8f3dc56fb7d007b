/*
 * Thrown by BufferReader when a field's declared length does not match its type's fixed size.
 */
package mobi.torvarix.protogen.framework;

import java.io.IOException;

public class InvalidTagLenException extends IOException
{
    public InvalidTagLenException() {}
    public InvalidTagLenException(String s) {
        super(s);
    }
}
