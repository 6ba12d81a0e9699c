// Stand-in for the Leanplum SDK's action context: the values an action fired with, over the
// defaults of its arguments.
package com.leanplum;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ActionContext
{
    /** Where downloaded files would be kept. */
    public static File filesDirectory = new File(System.getProperty("java.io.tmpdir"), "leanplum");

    private final String name;
    private final Map<String, Object> values;

    ActionContext(String name, ActionArgs args, Map<String, Object> fired)
    {
        this.name = name;
        values = new HashMap<String, Object>(args.values);
        values.putAll(fired);
    }

    public String actionName()
    {
        return name;
    }

    public Object objectNamed(String argName)
    {
        return values.get(argName);
    }

    public String stringNamed(String argName)
    {
        Object value = values.get(argName);
        return value == null ? null : value.toString();
    }

    public static String filePath(String fileName)
    {
        return fileName == null ? null : new File(filesDirectory, fileName).getAbsolutePath();
    }
}
