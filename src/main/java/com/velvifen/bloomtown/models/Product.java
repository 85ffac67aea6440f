package com.velvifen.bloomtown.models;

import com.orm.SugarRecord;

/**
 * A product of the shop; price is in cents and photo is the storage path of its image.
 */
public class Product extends SugarRecord {
    private String productId;
    private String pos;
    private String name;
    private String description;
    private String photo;
    private String price;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return description;
    }

    public String getPhoto() {
        return photo;
    }

    public String getPrice() {
        return price;
    }
}
