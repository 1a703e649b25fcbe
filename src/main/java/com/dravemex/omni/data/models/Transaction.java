/*
 * Gson fills it from the merchant API's answer, matching JSON keys to field names, and fields
 * absent from the answer stay null. Only id, total and gatewayReference have getters, which the
 * refund uses.
 */
package com.dravemex.omni.data.models;

/**
 * A sale or refund as the merchant API recorded it. The gateway reference and the total are what
 * a later refund of a sale needs; saleId links a refund to its sale.
 */
public class Transaction {
    private String id;
    private String type;
    private Double total;
    private String currency;
    private String gatewayReference;
    private String authCode;
    private String maskedPan;
    private String userReference;
    private String saleId;
    private String locationId;
    private String createdAt;

    public String getId() {
        return id;
    }

    public Double getTotal() {
        return total;
    }

    public String getGatewayReference() {
        return gatewayReference;
    }
}
