package me.twig.twigme.providers;

/**
 * An action of a page: its title and the request that it sends.
 */
public class InputWidgetDataSource {
    public String title;
    public String url;
    public String method;
    public String jsondata;
}
