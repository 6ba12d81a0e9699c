// Stand-in for the Leanplum SDK's variables: defined files are kept by name.
package com.leanplum;

import java.util.LinkedHashMap;
import java.util.Map;

public class Var
{
    public static final Map<String, String> files = new LinkedHashMap<String, String>();

    public static Var defineFile(String name, String defaultFilename)
    {
        files.put(name, defaultFilename);
        return new Var();
    }
}
