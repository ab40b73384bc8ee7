/*
 * Plain holder of two public strings, content and id, with no logic.
 */
package com.priroza.data;

public class BlockedUserData {
    public String content;
    public String id;
}
