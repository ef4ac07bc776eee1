package me.twig.twigme.providers;

/**
 * Response envelope for a card-list call; check error and error_code before reading data.
 */
public class ApiResponseCardListSource {
    public boolean error;
    public int error_code;
    public String message;

    public String pageContext; // Just a parameter to pass custom context data around with the response (Not part of main structure)
    public String sourceJson; // Just a parameter to pass the source json data around with the response (Not part of the main structure)

    public CardListDataSource data; // generic deserialization for data
}
