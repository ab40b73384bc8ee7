/*
 * Pairs a string bank_id with an int id, both set by the constructor.
 */
package com.priroza.data;

public class BankDetailsData {
    public String bank_id;
    public int id;

    public BankDetailsData(String bank_id, int id) {
        this.bank_id = bank_id;
        this.id = id;
    }
}
