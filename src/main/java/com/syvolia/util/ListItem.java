/*
 * Holds an icon, a title and a subtitle for one list row, with plain getters and setters and no
 * checks; unset fields read as null.
 */
package com.syvolia.util;

import android.graphics.drawable.Drawable;

public class ListItem {

    private Drawable icon;
    private String title;
    private String subtitle;

    public Drawable getIcon(){
        return icon;
    }

    public void setIcon(Drawable icon){
        this.icon = icon;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setSubtitle(String subtitle){
        this.subtitle = subtitle;
    }

    public String getSubtitle(){
        return subtitle;
    }
}
