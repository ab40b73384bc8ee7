/*
 * Plain holder of an id, a typeName string and an ischeck flag.
 */
package com.priroza.data;

public class HelpData {

    public boolean ischeck;

    public String typeName;

    public String id;
}
