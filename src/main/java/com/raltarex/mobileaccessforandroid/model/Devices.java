/*
 * Holds a list of Device entries read from XML and a static list of change handlers shared by
 * every instance. read expects the parser on the opening TAG element and walks its child elements.
 * Each OAuthTokenRevocationEntry child is parsed into a new Device and appended, and every other
 * child is passed to XmlUtils.skip. notifyChange calls onChange on each registered handler, in
 * registration order.
 */
package com.raltarex.mobileaccessforandroid.model;

import com.raltarex.mobileaccessforandroid.utils.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Devices {
    /**
     * read never clears this list, so reading twice into one instance appends the second set after
     * the first.
     */
    List<Device> devices = new ArrayList<Device>();
    public final static String TAG = "OAuthTokenRevocationEntries";

    /**
     * Static, so every handler registered stays until its screen removes it, and is notified once
     * per registration.
     */
    private static List<ChangeHandler> changeHandlers = new ArrayList<ChangeHandler>();

    public List<Device> getDevices() {
        return devices;
    }
    public static void addChangeHandler(ChangeHandler changeHandler){
        changeHandlers.add(changeHandler);
    }
    public static void removeChangeHandler(ChangeHandler handler) {
        changeHandlers.remove(handler);
    }
    public static void notifyChange()
    {
        for ( ChangeHandler changeHandler : changeHandlers )
            changeHandler.onChange();
    }

    public void read(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Throws XmlPullParserException unless the current event is a start tag named TAG; the
        // null namespace lets any namespace match.
        parser.require(XmlPullParser.START_TAG, null, TAG);

        while ( parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if (name.equals("OAuthTokenRevocationEntry")) {
                Device device = new Device();
                device.read(parser);
                devices.add(device);

                parser.next();

            } else {
                XmlUtils.skip(parser);
            }
        }
    }

    /**
     * hashCode and equals depend only on the devices list, so two instances whose lists are equal
     * element by element, in the same order, are equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((devices == null) ? 0 : devices.hashCode());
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
        Devices other = (Devices) obj;
        if (devices == null) {
            if (other.devices != null)
                return false;
        } else if (!devices.equals(other.devices))
            return false;
        return true;
    }
}
