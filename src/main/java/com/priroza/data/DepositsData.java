/*
 * Plain holder of an id, an amount and a date, all kept as strings.
 */
package com.priroza.data;

public class DepositsData {
    public String id;
    public String amount;
    public String date;
}
