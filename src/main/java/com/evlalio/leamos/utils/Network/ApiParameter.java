package com.evlalio.leamos.utils.Network;

/**
 * One parameter of an ApiLoader request: a URL placeholder such as {LIMIT} with its value, or a
 * query pair.
 */
public class ApiParameter {
    private String key;
    private String value;

    public ApiParameter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
