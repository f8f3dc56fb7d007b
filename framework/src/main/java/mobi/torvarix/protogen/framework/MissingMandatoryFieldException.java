/*
 * Checked exception extending IOException, handled like any other I/O failure by callers that
 * catch IOException.
 */
package mobi.torvarix.protogen.framework;

import java.io.IOException;

public class MissingMandatoryFieldException extends IOException
{
    public MissingMandatoryFieldException() {}
    public MissingMandatoryFieldException(String s) {
        super(s);
    }
}
