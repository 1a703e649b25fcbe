/*
 * Single constant; ReceiptBuilder marks every field it adds Mandatory.
 */
package com.tellalix.chipdnamobile;

/**
 * Whether a receipt field must be printed.
 */
public enum ReceiptFieldInclusion {
    Mandatory
}
