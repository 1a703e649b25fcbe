/*
 * Wraps the Merchant list handed in at construction; getMerchantList returns that same list
 * reference.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;

public class MerchantData
{
    public ArrayList<Merchant> getMerchantList() {
        return merchants;
    }

    private ArrayList<Merchant> merchants;

    MerchantData(ArrayList<Merchant> merchants) {
        this.merchants = merchants;
    }
}
