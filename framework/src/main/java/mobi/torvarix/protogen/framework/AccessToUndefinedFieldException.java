/*
 * Unchecked exception with an optional message, so throwing it needs no throws clause.
 */
package mobi.torvarix.protogen.framework;

public class AccessToUndefinedFieldException extends RuntimeException
{
    public AccessToUndefinedFieldException() {}
    public AccessToUndefinedFieldException(String s)  {
        super(s);
    }
}
