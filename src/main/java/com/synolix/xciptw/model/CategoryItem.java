/*
 * Holds one panel category as three strings fixed by the constructor (id, display name, parent
 * id); nothing checks them, so the getters return exactly what was passed in.
 */
package com.synolix.xciptw.model;

/**
 * A category row of the panel (live, VOD or series).
 */
public class CategoryItem {

    private String categoryId;
    private String categoryName;
    private String parentId;

    public CategoryItem(String categoryId, String categoryName, String parentId) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.parentId = parentId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getParentId() {
        return parentId;
    }
}
