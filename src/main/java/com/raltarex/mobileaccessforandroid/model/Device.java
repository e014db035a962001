/*
 * Models one OAuth token revocation entry read from an OAuthTokenRevocationEntry XML element, with
 * display name, id, creation time and revocation time kept as strings. A static list of
 * ChangeHandler callbacks is shared by all instances: addChangeHandler appends to it, and
 * notifyChange calls each handler in order of registration. equals and hashCode use all four
 * fields, so two entries match only when every field, null included, is the same.
 */
package com.raltarex.mobileaccessforandroid.model;

import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Device {
	public static final String TAG = "OAuthTokenRevocationEntry";
	private String displayName;
	private String id;
	private String revocationTime;
	private String creationTime;
	
    /**
     * Static, and this class has no method that removes handlers, so a handler added twice runs
     * twice on each notifyChange.
     */
    private static List<ChangeHandler> changeHandlers = new ArrayList<ChangeHandler>();

	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getRevocationTime() {
		return revocationTime;
	}
	public void setRevocationTime(String revocationTime) {
		this.revocationTime = revocationTime;
	}
	public String getCreationTime() {
		return creationTime;
	}
	public void setCreationTime(String creationTime) {
		this.creationTime = creationTime;
	}
	
    public static void addChangeHandler (ChangeHandler changeHandler) {
    	changeHandlers.add(changeHandler);
    }
    
    public static void notifyChange() {
    	for (ChangeHandler ch: changeHandlers) {
    		ch.onChange();
    	}
    }
    
	/**
	 * Reads attributes only and leaves the parser on the start tag, so the caller must advance it.
	 * When encoding is Base64 in any letter case, the display name is decoded and turned into a
	 * String with the platform default charset.
	 */
	public void read (XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, TAG);
        setDisplayName(parser.getAttributeValue(null, "displayName"));
        String encoding = parser.getAttributeValue(null, "encoding");
        if (encoding != null && encoding.equalsIgnoreCase("Base64")) {
        	setDisplayName(new String(Base64.decode(getDisplayName(), Base64.DEFAULT)));
        }
        setId(parser.getAttributeValue(null, "id"));
        setRevocationTime(parser.getAttributeValue(null, "revocationTime"));
        setCreationTime(parser.getAttributeValue(null, "creationTime"));
	}
		
	@Override
	public int hashCode() {
		// With every field null, each step adds 0, giving 1, 31, 961, 29791 and finally 923521.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((creationTime == null) ? 0 : creationTime.hashCode());
		result = prime * result
				+ ((displayName == null) ? 0 : displayName.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result
				+ ((revocationTime == null) ? 0 : revocationTime.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Device other = (Device) obj;
		if (creationTime == null) {
			if (other.creationTime != null)
				return false;
		} else if (!creationTime.equals(other.creationTime))
			return false;
		if (displayName == null) {
			if (other.displayName != null)
				return false;
		} else if (!displayName.equals(other.displayName))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (revocationTime == null) {
			if (other.revocationTime != null)
				return false;
		} else if (!revocationTime.equals(other.revocationTime))
			return false;
		return true;
	}
	
}
