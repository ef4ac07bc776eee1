package me.twig.twigme.models;

/**
 * A card of a page: its title and the one text that it shows under the title.
 */
public class CardModel {
    private String title;
    private String text;
    private int cardInTabTableIndex;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setCardInTabTableIndex(int cardInTabTableIndex) {
        this.cardInTabTableIndex = cardInTabTableIndex;
    }
}
