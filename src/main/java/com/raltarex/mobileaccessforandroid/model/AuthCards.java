/*
 * Keeps the list of authentication cards, refills it from a JSON array or an AuthenticationCards
 * XML element, and orders it. Each read clears the list first and parses every card through
 * AuthCard. It then gives each card the number of the first stored page whose card list holds its
 * id, taken from the shared Data singleton. If pages are loaded after the cards, every card stays
 * on page 0.
 */
package com.raltarex.mobileaccessforandroid.model;

import android.content.Context;

import com.raltarex.mobileaccessforandroid.utils.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AuthCards {
	public static final String TAG = "AuthenticationCards";
	public static final String JSON_TAG = "AuthenticationCard";
	
	List<AuthCard> cards = new ArrayList<AuthCard>();

	public List<AuthCard> getCards() {
		return cards;
	}
	
	public void read(Context context, JSONObject jsonObject, Account account) throws JSONException, IOException {
		cards.clear();
        JSONArray jsonArray = jsonObject.getJSONArray(JSON_TAG);
        for (int i = 0; i < jsonArray.length(); i++) {
        	JSONObject authCard = jsonArray.getJSONObject(i);
        	AuthCard c = new AuthCard();
        	c.read(context, authCard, account);
        	// Example: if page 2 is the first page listing this id, the card gets 2, and with no
        	// match it stays 0.
        	int pageNumber = 0;
        	for (Page p: Data.getData().getPages().getPages()) {
        		if (p.getCards().contains(c.getId())) {
        			pageNumber = p.getPage();
        			break;
        		}
        	}
        	c.setPage(pageNumber);
        	cards.add(c);
        }
	}

	public void read(Context context, XmlPullParser parser) throws XmlPullParserException, IOException {
		cards.clear();
		parser.require(XmlPullParser.START_TAG, null, TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            
            if (parser.getName().equals(AuthCard.TAG)) {  // AuthenticationCard
            	AuthCard card = new AuthCard();
            	card.read(context, parser);
            	int pageNumber = 0;
            	for (Page p: Data.getData().getPages().getPages()) {
            		if (p.getCards().contains(card.getId())) {
            			pageNumber = p.getPage();
            			break;
            		}
            	}
            	card.setPage(pageNumber);
            	cards.add(card);
            } else {
                XmlUtils.skip(parser);
            }
        }
	}
	
	/**
	 * Orders by position, then by the first icon's display name ignoring case, then rewrites
	 * positions to 0..n-1. For positions 5, 5 and 9 with names "b" and "A", the result is A=0, b=1
	 * and the third card=2. Ties read icon 0, so tied cards need an icon with a display name.
	 */
	public void sort() {
		if (cards != null) {
			Collections.sort(cards, new Comparator<AuthCard>() {

				@Override
				public int compare(AuthCard lhs, AuthCard rhs) {
					int ret = ((Integer)lhs.getPosition()).compareTo(((Integer)rhs.getPosition()));
					if (ret != 0) {
						return ret;
					}
					return lhs.getIcons().get(0).getDisplayName().compareToIgnoreCase(rhs.getIcons().get(0).getDisplayName());
				}
			});
			for (int i = 0; i < cards.size(); i++) {
				cards.get(i).setPosition(i);
			}
		}

	}
	
}
