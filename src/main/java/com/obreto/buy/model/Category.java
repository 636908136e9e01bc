/*
 * Plain holder for one category: parent id, id, image URL, title and child list, all set by the
 * constructor. resId is not among them, so it stays 0 unless its package-private field is written.
 */
package com.obreto.buy.model;

import java.util.List;

/**
 * A category; top-level ones have parent 0 and hold their children.
 */
public class Category {
    int parentId;
    int id;
    String image;
    int resId;
    String title;
    List<Category> children;

    public Category(int parentId, int id, String image, String title, List<Category> children) {
        this.parentId = parentId;
        this.id = id;
        this.image = image;
        this.title = title;
        this.children = children;
    }

    public int getParentId() {
        return parentId;
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public int getResId() {
        return resId;
    }

    public String getTitle() {
        return title;
    }

    public List<Category> getChildren() {
        return children;
    }
}
