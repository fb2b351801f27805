package com.zalberio.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Named parameters, such as a provider's connection parameters or a table's description. A value
 * may itself be a ParamList.
 */
public class ParamList
{
    private final Map<String, Object> params = new HashMap<>();

    public void put(String name, Object value)
    {
        params.put(name, value);
    }

    /**
     * The value stored under the name as a string, or null if there is none.
     */
    public String getString(String name)
    {
        Object value = params.get(name);
        return (value == null) ? null : value.toString();
    }

    public String toString()
    {
        return params.toString();
    }
}
