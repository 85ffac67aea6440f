/*
 * Carries one payment's details as string fields: the order it pays for, payer, amount, a card
 * summary, the processor's reference, creation time and coupon. Unlike the other models it does
 * not extend SugarRecord, so it has no local table. It is only Serializable, so it can be passed
 * whole between components.
 */
package com.velvifen.bloomtown.models;

import java.io.Serializable;

/**
 * A payment for an order, kept in the backend only.
 */
public class Payment implements Serializable {
    /**
     * The paid order's key as a string, not a MyOrder reference.
     */
    private String order;
    private String name;
    private String amount;
    private String ccLast4;
    private String transactionId;
    private String created;
    private String coupon;

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCcLast4(String ccLast4) {
        this.ccLast4 = ccLast4;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getCoupon() {
        return coupon;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }
}
