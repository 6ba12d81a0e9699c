// Stand-in for MoPub's argument checks: a null reference is refused.
package com.mopub.common;

public final class Preconditions
{
    public static void checkNotNull(Object reference)
    {
        if (reference == null) {
            throw new NullPointerException("Object can not be null.");
        }
    }
}
