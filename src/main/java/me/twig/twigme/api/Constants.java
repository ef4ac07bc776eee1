package me.twig.twigme.api;

public class Constants {

    /**
     * The server that the app talks to. It points at this machine, where the stub server of
     * stubs/ listens.
     */
    public static final String URL_HOST = "http://localhost:8089";
    public static final String BUSINESS_TAG_ID = "demo";
}
