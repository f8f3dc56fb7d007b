/*
 * Checked exception extending IOException, so it fails the operation through ordinary I/O error
 * handling.
 */
package mobi.torvarix.protogen.framework;

import java.io.IOException;

public class ValueTooLongException extends IOException
{
    public ValueTooLongException() {}
    public ValueTooLongException(String s) {
        super(s);
    }
}
