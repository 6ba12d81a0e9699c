// Stand-in for the Leanplum SDK's action arguments: each argument's kind and default value.
package com.leanplum;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Records each argument's default value and kind in insertion order; repeating a name replaces
 * both entries but keeps its first position.
 */
public class ActionArgs
{
    final Map<String, Object> values = new LinkedHashMap<String, Object>();
    final Map<String, String> kinds = new LinkedHashMap<String, String>();

    public ActionArgs with(String name, Object defaultValue)
    {
        return put(name, "value", defaultValue);
    }

    public ActionArgs withFile(String name, String defaultFilename)
    {
        return put(name, "file", defaultFilename);
    }

    public ActionArgs withAction(String name, String defaultAction)
    {
        return put(name, "action", defaultAction);
    }

    private ActionArgs put(String name, String kind, Object value)
    {
        values.put(name, value);
        kinds.put(name, kind);
        return this;
    }
}
