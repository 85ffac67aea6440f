/*
 * Holds one flower order as string fields, including the amount and dates, so callers parse or
 * format them themselves. Extending Sugar ORM's SugarRecord stores it as a row in the local
 * database. Being Serializable lets the whole object travel in an Intent or Bundle. In the tests,
 * the order screens fill one instance step by step (product, recipient, card message, sender) and
 * later read the same object back, so each form writes into this instance directly.
 */
package com.velvifen.bloomtown.models;

import com.orm.SugarRecord;

import java.io.Serializable;

/**
 * An order as stored locally and in the backend; amount is in cents.
 */
public class MyOrder extends SugarRecord implements Serializable {
    /**
     * Backend key such as -Ord1, separate from the numeric row id SugarRecord keeps. The tests
     * look local orders up by this value, and a reorder gets a new one, so the old order stays
     * listed.
     */
    private String orderId;
    /**
     * Uid of the account the order belongs to; the tests expect it unset in the backend when the
     * sender skips creating an account after paying.
     */
    private String user;
    /**
     * Plain text; the tests see pending for a new or reordered order and delivered for an older
     * one.
     */
    private String status;
    private String emailStatus;
    private String created;
    private String productId;
    private String productName;
    /**
     * Copied from the product's photo when the order is started.
     */
    private String productPhoto;
    /**
     * A string such as 3500, taken from the product's price; a reorder takes the product's current
     * price, not this stored one.
     */
    private String amount;
    /**
     * A reorder leaves this empty rather than carrying over the old code.
     */
    private String coupon;
    private String recipient;
    private String company;
    private String address1;
    private String address2;
    private String address3;
    /**
     * The tests expect Dublin here without any typing by the user.
     */
    private String postcode;
    /**
     * Stored as yyyy-MM-dd in the tests, while the delivery date button shows the picker's own
     * text for the same day.
     */
    private String deliveryDate;
    private String message;
    private String sender;
    private String senderEmail;
    private String senderNumber;
    private String note;
    private String image;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setEmailStatus(String emailStatus) {
        this.emailStatus = emailStatus;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductPhoto() {
        return productPhoto;
    }

    public void setProductPhoto(String productPhoto) {
        this.productPhoto = productPhoto;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCoupon() {
        return coupon;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getAddress3() {
        return address3;
    }

    public void setAddress3(String address3) {
        this.address3 = address3;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public void setSenderEmail(String senderEmail) {
        this.senderEmail = senderEmail;
    }

    public String getSenderNumber() {
        return senderNumber;
    }

    public void setSenderNumber(String senderNumber) {
        this.senderNumber = senderNumber;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
