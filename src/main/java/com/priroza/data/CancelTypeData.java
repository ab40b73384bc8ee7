/*
 * Plain holder of an id, a type string and a mutable isCheck flag.
 */
package com.priroza.data;

public class CancelTypeData {

    public String id;
    public String type;
    public boolean isCheck;
}
