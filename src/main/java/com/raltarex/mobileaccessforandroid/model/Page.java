/*
 * Models a page as a page number, a display name and a list of card strings, and converts it to
 * and from one string of the form number~:~name~:~card~,~card.
 */
package com.raltarex.mobileaccessforandroid.model;

import java.util.ArrayList;
import java.util.List;

public class Page {
    private int page;
    private String displayName;
    private List<String> cards;


    public int getPage() {
        return page;
    }


    public void setPage(int page) {
        this.page = page;
    }


    public String getDisplayName() {
        return displayName;
    }


    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }


    public List<String> getCards() {
        if (cards == null) {
            cards = new ArrayList<String>();
        }
        return cards;
    }


    /**
     * Cards are cleared first; null input, or input with fewer than two "~:~", stops there and
     * keeps the old number and name. Example: "1~:~Favorites~:~x~,~y" gives page 1, name
     * "Favorites" and cards [x, y], and empty card pieces are skipped. Because of the split limit
     * of 3, any later "~:~" stays inside the card text. A non-numeric number throws
     * NumberFormatException.
     */
    public void parse(String value) {
        getCards().clear();
        if (value == null) {
            return;
        }
        String[] data = value.split("~:~", 3);
        if (data.length != 3) {
            return;
        }
        setPage(Integer.parseInt(data[0]));
        setDisplayName(data[1]);
        String[] items = data[2].split("~,~");
        for (String s : items) {
            if (!s.isEmpty()) {
                getCards().add(s);
            }
        }
    }


    @Override
    public String toString() {
        // Writes the format that parse reads; with no cards the string ends right after the second
        // "~:~".
        StringBuilder result = new StringBuilder();
        result.append(page);
        result.append('~');
        result.append(':');
        result.append('~');
        result.append(displayName);
        result.append('~');
        result.append(':');
        result.append('~');
        for (int i = 0; i < getCards().size(); i++) {
            if (i > 0) {
                result.append('~');
                result.append(',');
                result.append('~');
            }
            result.append(getCards().get(i));
        }
        return result.toString();
    }
}
