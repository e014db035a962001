/*
 * Models a group as an integer id, a display name and a list of card strings, and converts it to
 * and from one string of the form id~:~name~:~card~,~card.
 */
package com.raltarex.mobileaccessforandroid.model;

import java.util.ArrayList;
import java.util.List;

public class Group {
    private int id;
    private String displayName;
    private List<String> cards;


    public int getId() {
        return id;
    }


    public void setId(int id) {
        this.id = id;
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
     * keeps the old id and name. Example: "7~:~Work~:~a~,~~,~b" gives id 7, name "Work" and cards
     * [a, b], with the empty piece dropped. Because of the split limit of 3, any later "~:~" stays
     * inside the card text. A non-numeric id throws NumberFormatException.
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
        setId(Integer.parseInt(data[0]));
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
        StringBuilder result = new StringBuilder();
        result.append(id);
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
