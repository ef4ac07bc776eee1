/*
 * Gson model holding the string array from the JSON key "wid", with a plain getter and setter.
 */
package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Filters implements Serializable {

    @SerializedName("wid")
    public String[] wid;

    public String[] getWid() {
        return wid;
    }

    public void setWid(String[] wid) {
        this.wid = wid;
    }
}
