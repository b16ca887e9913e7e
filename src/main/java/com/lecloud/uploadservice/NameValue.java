/*
 * An immutable name and value pair. Being Serializable, lists of these can travel inside
 * UploadTaskParameters as request headers or request parameters.
 */
package com.lecloud.uploadservice;

/**
 * A name and a value, such as an HTTP header or a request parameter.
 */
public class NameValue implements java.io.Serializable {

    private final String name;
    private final String value;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
