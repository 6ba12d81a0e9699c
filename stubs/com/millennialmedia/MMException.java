// Stand-in for Millennial Media's exception (the SDK is not part of this project).
package com.millennialmedia;

public class MMException extends Exception
{
    public MMException(String message)
    {
        super(message);
    }
}
