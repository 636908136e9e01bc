package com.obreto.buy.model;

import java.util.List;
import java.util.Locale;

/**
 * One row of a list: a product, space or special, with the counts the statistics request fills.
 */
public class Item {
    EItemType type;
    String title;
    String image;
    int resId;
    String detailKey;
    String text;
    String price;
    List<Item> rollImages;
    String subTitle;
    String homeLable;
    int collection, share, comment, linkClick;

    public Item(int tp, String tit, String imageUrl, String theDetailKey, String txt, String price,
                List<Item> roll, String subTitle1, String homeLable1) {
        type = EItemType.valueOf(tp);
        title = tit;
        image = imageUrl;
        detailKey = theDetailKey;
        text = txt;
        this.price = toPrice(price);
        rollImages = roll;
        subTitle = subTitle1;
        homeLable = homeLable1;
    }

    public Item(int tp, String theDetailKey) {
        this(tp, null, null, theDetailKey, null, null, null, null, null);
    }

    /**
     * The form every price is shown in: a plain number gets the yuan sign and two decimals ("88"
     * gives "¥88.00"), other text is only trimmed, and a blank price is none (null).
     */
    public static String toPrice(String price) {
        if (price == null || price.trim().length() == 0) {
            return null;
        }
        price = price.trim();
        try {
            return String.format(Locale.US, "¥%.2f", Double.parseDouble(price));
        } catch (NumberFormatException e) {
            return price;
        }
    }

    /** The counts as "collection,share,comment,linkClick", as ProductDetailActivity reads them. */
    public String getStatistics() {
        return collection + "," + share + "," + comment + "," + linkClick;
    }

    public EItemType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public int getResId() {
        return resId;
    }

    public String getDetailKey() {
        return detailKey;
    }

    public String getText() {
        return text;
    }

    public String getPrice() {
        return price;
    }

    public List<Item> getRollImages() {
        return rollImages;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getHomeLable() {
        return homeLable;
    }

    public int getCollection() {
        return collection;
    }

    public void setCollection(int collection) {
        this.collection = collection;
    }

    public int getShare() {
        return share;
    }

    public void setShare(int share) {
        this.share = share;
    }

    public int getComment() {
        return comment;
    }

    public void setComment(int comment) {
        this.comment = comment;
    }

    public int getLinkClick() {
        return linkClick;
    }

    public void setLinkClick(int linkClick) {
        this.linkClick = linkClick;
    }
}
