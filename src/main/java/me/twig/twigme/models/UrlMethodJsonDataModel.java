/*
 * Holds a request's url, method and JSON body text, all read through getters; only the body has a
 * setter.
 */
package me.twig.twigme.models;

public class UrlMethodJsonDataModel {
    private String url;
    private String method;
    private String jsondata;

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getJsondata() {
        return jsondata;
    }

    public void setJsondata(String jsondata) {
        this.jsondata = jsondata;
    }
}
