package com.velvifen.bloomtown.models;

import com.orm.SugarRecord;

/**
 * A content page (about, help, faq, flowercare, terms) holding HTML.
 */
public class Page extends SugarRecord {
    private String pageId;
    private String name;
    private String content;

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }
}
