/*
 * Holds one authentication card and fills it from a JSON object or from an AuthenticationCard XML
 * element. A card is a login entry with a protocol, URLs, endpoint and user-agent type lists, an
 * icon and extra name/value pairs. Both read methods set fields and add to the icon list and the
 * name map without clearing them first. AuthCards drives the reading, then sets page from the
 * stored pages, and its sort rewrites position. Icons are read through AuthCardIcon, which
 * downloads the image while it parses.
 */
package com.raltarex.mobileaccessforandroid.model;

import android.content.Context;

import com.raltarex.mobileaccessforandroid.utils.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AuthCard {

	/**
	 * Element name that the XML read requires on the start tag.
	 */
	public static final String TAG = "AuthenticationCard";
	public static final String JSON_TAG = "AuthenticationCard";
	
	public enum TYPE {CARD, GROUP};
			
	/**
	 * Defaults to CARD, and neither read method changes it, so GROUP comes only from setType.
	 */
	private TYPE type = TYPE.CARD;
	/**
	 * Sort key for AuthCards.sort, which renumbers the cards 0, 1, 2 and so on in sorted order.
	 */
	private int position = 0;
	private String id;
    private String protocol;
    private String use;
    private String loginUrl;
    private String endpointUrl;
    private String[] endPointTypes;
    private String[] userAgentTypes;
    private boolean authRequired;
    private String groupRefId;
    private String parentIntent;
    private ArrayList<AuthCardIcon> icons = new ArrayList<AuthCardIcon>(); // only one we need at the moment.
    /**
     * A repeated name keeps the last value read.
     */
    private HashMap<String, String> nameValues = new HashMap<String, String>();
    private boolean visible = true;
    private String extras = null;
    /**
     * Set by AuthCards after reading, and 0 when no stored page lists this card's id.
     */
    private int page = 0;
    private AuthCards cards;
    
    public AuthCard() {}
    
    /**
     * Icons are duplicated through AuthCardIcon's copy constructor, and name values go into this
     * card's own map. The two String arrays are assigned by reference, so they are shared with the
     * source. Endpoint URL, type, position, parent intent and cards are not set here and keep
     * their defaults.
     */
    public AuthCard(AuthCard authCard) {
    	setId(authCard.getId());
    	setProtocol(authCard.getProtocol());
    	setUse(authCard.getUse());
    	setLoginUrl(authCard.getLoginUrl());
    	setEndPointTypes(authCard.getEndPointTypes());
    	setUserAgentTypes(authCard.getUserAgentTypes());
    	setAuthRequired(authCard.isAuthRequired());
    	setGroupRefId(authCard.getGroupRefId());
    	setVisible(authCard.isVisible());
    	setExtras(authCard.getExtras());
    	setPage(authCard.getPage());
    	
    	for (AuthCardIcon icon: authCard.getIcons()) {
    		icons.add(new AuthCardIcon(icon));
    	}

    	for (String key: authCard.getNameValues().keySet()) {
    		nameValues.put(key, authCard.getNameValues().get(key));
    	}
    }

    public TYPE getType() {
		return type;
	}

	public void setType(TYPE type) {
		this.type = type;
	}

    public int getPosition() {
    	return position;
    }
    
    public void setPosition(int position) {
    	this.position = position;
    }
    
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public String getUse() {
		return use;
	}
	public void setUse(String use) {
		this.use = use;
	}
	public String getLoginUrl() {
		return loginUrl;
	}
	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}
	public String getEndpointUrl() {
		return endpointUrl;
	}
	public void setEndpointUrl(String endpointUrl) {
		this.endpointUrl = endpointUrl;
	}
	public String[] getEndPointTypes() {
		return endPointTypes;
	}
	public void setEndPointTypes(String[] endPointTypes) {
		this.endPointTypes = endPointTypes;
	}
	public String[] getUserAgentTypes() {
		return userAgentTypes;
	}
	public void setUserAgentTypes(String[] userAgentTypes) {
		this.userAgentTypes = userAgentTypes;
	}
	public boolean isAuthRequired() {
		return authRequired;
	}
	public void setAuthRequired(boolean authRequired) {
		this.authRequired = authRequired;
	}
	public String getGroupRefId() {
		return groupRefId;
	}
	public void setGroupRefId(String groupRefId) {
		this.groupRefId = groupRefId;
	}
	
	public ArrayList<AuthCardIcon> getIcons() {
		return icons;
	}
	
	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getExtras() {
		return extras;
	}

	public void setExtras(String extras) {
		this.extras = extras;
	}
	
	public String getParentIntent() {
		return parentIntent;
	}

	public void setParentIntent(String parentIntent) {
		this.parentIntent = parentIntent;
	}

	
	public HashMap<String, String> getNameValues() {
		return nameValues;
	}

	public AuthCards getCards() {
		return cards;
	}

	public void setCards(AuthCards cards) {
		this.cards = cards;
	}
	
	/**
	 * Scalar keys are set only when present, so absent keys keep their current values, and a
	 * JSONException from those getString calls ends the read. The array, boolean, icon and
	 * name-value sections each catch their own JSONException, so a bad value there is dropped and
	 * later keys are still read. An IOException from the icon download is not caught.
	 */
	public void read (Context context, JSONObject jsonObject, Account account) throws JSONException, IOException {
    	if (jsonObject.has("id")) {
    		setId(jsonObject.getString("id"));
		}
    	if (jsonObject.has("protocol")) {
    		setProtocol(jsonObject.getString("protocol"));
		}
    	if (jsonObject.has("use")) {
    		setUse(jsonObject.getString("use"));
		}
    	if (jsonObject.has("loginURL")) {
    		setLoginUrl(jsonObject.getString("loginURL"));
		}
    	if (jsonObject.has("endPointURL")) {
    		setEndpointUrl(jsonObject.getString("endPointURL"));
		}
    	try {
	    	// The array is filled completely before the setter runs, so a failing element leaves
	    	// the field unchanged.
	    	if (jsonObject.has("endPointTypes")) {
	    		JSONArray jsonStringArray = jsonObject.getJSONArray("endPointTypes");
	    		String[] s = new String[jsonStringArray.length()];
	    		for (int i = 0; i < jsonStringArray.length(); i++) {
	    			s[i] = jsonStringArray.getString(i);
	    		}
	    		setEndPointTypes(s);
	    	}
    	} catch (JSONException e) {
    		
    	}
    	try {
	    	if (jsonObject.has("userAgentTypes")) {
	    		JSONArray jsonStringArray = jsonObject.getJSONArray("userAgentTypes");
	    		String[] s = new String[jsonStringArray.length()];
	    		for (int i = 0; i < jsonStringArray.length(); i++) {
	    			s[i] = jsonStringArray.getString(i);
	    		}
	    		setUserAgentTypes(s);
	    	}
    	} catch (JSONException e) {
    		
    	}
    	if (jsonObject.has("authRequired")) {
    		// A value that getBoolean rejects leaves authRequired unchanged.
    		try {
    			setAuthRequired(jsonObject.getBoolean("authRequired"));
    		} catch (JSONException e) {
    			
    		}
		}
    	if (jsonObject.has("groupRefId")) {
    		setGroupRefId(jsonObject.getString("groupRefId"));
		}
    	try {
	    	if (jsonObject.has(AuthCardIcon.JSON_TAG)) {
	    		JSONArray jsonArray = jsonObject.getJSONArray(AuthCardIcon.JSON_TAG);
	    		// An empty array makes getJSONObject throw, which is caught below, so no icon is
	    		// added.
	    		JSONObject icon = jsonArray.getJSONObject(0); // only one now! 
				AuthCardIcon i = new AuthCardIcon();
				// AuthCardIcon.read throws JSONException when one of its required keys is missing.
				// That is caught here too, so the card is left without an icon.
				i.read(context, icon, account);
				getIcons().add(i);
	    	}
    	} catch (JSONException e) {
    		
    	}
    	try {
	    	// Expects an object whose NamedValue array holds objects with name and value. Entries
	    	// before a failing one stay in the map, and later ones are lost.
	    	if (jsonObject.has("NamedValues")) {
	    		JSONObject namedValues = jsonObject.getJSONObject("NamedValues");
	    		JSONArray nameValueArray = namedValues.getJSONArray("NamedValue");
	    		for (int j = 0; j < nameValueArray.length(); j++) {
	    			JSONObject nameValue = nameValueArray.getJSONObject(j);
	    			String n = nameValue.getString("name");
	    			String v = nameValue.getString("value");
	    			getNameValues().put(n, v);
	    		}
	    	}
    	} catch (JSONException e) {
    		
    	}
	}

    
	/**
	 * The parser must be on the AuthenticationCard start tag, and attributes read with
	 * getAttributeValue become null when absent. The loop then walks child elements up to the
	 * card's end tag. Each branch must leave the parser on the end tag of the child it handled, so
	 * that the next() in the loop condition moves on.
	 */
	public void read (Context context, XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, TAG);
    	setId(parser.getAttributeValue(null, "id"));
    	setProtocol(parser.getAttributeValue(null, "protocol"));
    	setUse(parser.getAttributeValue(null, "use"));
    	setLoginUrl(parser.getAttributeValue(null, "loginURL"));
    	setEndpointUrl(parser.getAttributeValue(null, "endPointURL"));
       	setEndPointTypes(XmlUtils.parseStringArrayAttribute(parser, "endPointTypes", ","));
       	setUserAgentTypes(XmlUtils.parseStringArrayAttribute(parser, "userAgentTypes", ","));
       	setAuthRequired(XmlUtils.parseBooleanAttribute(parser, "authRequired"));
       	setGroupRefId(parser.getAttributeValue(null, "groupRefId"));
		
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Icon")) {
            	// Later Icon elements get a single next() instead of a read, so no second image is
            	// downloaded.
            	if (getIcons().size() > 0) {
            		parser.next();  // we are only using the first icon.
            	} else {
	            	AuthCardIcon i = new AuthCardIcon();
	            	// AuthCardIcon.read ends with one next(), which for an Icon without children
	            	// lands on its end tag.
	            	i.read(context, parser);
	            	getIcons().add(i);
            	}
            } else if (name.matches("NamedValues"))  {
            	while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String nName = parser.getName();
                    if (nName.matches("NamedValue")){
                    	// A missing name or value is stored as null.
                    	String n = parser.getAttributeValue(null, "name");
                    	String v = parser.getAttributeValue(null, "value");
                    	getNameValues().put(n, v);
                    	parser.next(); // skip and go to the next sibling.
                    } else {
                    	XmlUtils.skip(parser);
                    }
            	}
            } else {
                XmlUtils.skip(parser);
            }
        }			
	}

}
