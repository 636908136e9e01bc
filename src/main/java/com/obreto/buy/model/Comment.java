package com.obreto.buy.model;

import java.util.Date;

/**
 * One comment on an item; the server sends the time in epoch milliseconds.
 */
public class Comment {
    String name;
    String icon;
    String text;
    String time;

    public Comment(String name, String icon, String text, String time) {
        this.name = name;
        this.icon = icon;
        this.text = text;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }

    /** A time that is not a number reads as the epoch. */
    public Date getTime() {
        long ms = 0;
        try {
            ms = Long.parseLong(time);
        } catch (NumberFormatException e) {
            // left at the epoch
        }
        return new Date(ms);
    }
}
