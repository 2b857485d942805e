/*
 * Acts as a SAX content handler that builds one UpdateInfo per update element from the data
 * attributes of its child elements. When the element closes, it keeps the update only if it
 * targets this device and is newer than the running build. startDocument resets the result list,
 * so getUpdates reflects only the latest parse.
 */
package com.sydetia.update;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the updates for this device that are newer than the current build.
 */
public class UpdateInfoHandler extends DefaultHandler {
    private UpdateInfo info;
    private List<UpdateInfo> updates;

    @Override
    public void startDocument() throws SAXException {
        updates = new ArrayList<UpdateInfo>();
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Updates without a device element are dropped, because Build.DEVICE never equals null.
        if (("update".equals(qName))
                && (Build.DEVICE.equals(info.getDeviceName()))) {
        	Log.d("acmeota", "Build.TIME:"+android.os.Build.TIME);
        	Log.d("acmeota", "Build.getBuildTime():"+Long.parseLong(info.getBuildTime())*1000L);
            // The build value is in seconds and Build.TIME is in milliseconds, so the value is
            // scaled: build "1000" becomes 1000000 ms and is kept only when the running build time
            // is lower.
            if (android.os.Build.TIME < Long.parseLong(info.getBuildTime())*1000L) {
                updates.add(info);
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        // Child elements must appear inside an update element, since only this line creates info.
        if ("update".equals(qName)) {
            info = new UpdateInfo();
        }
        if ("version".equals(qName)) {
            info.setVersion(attributes.getValue("data"));
        } else if ("file".equals(qName)) {
            info.setFileName(attributes.getValue("data"));
        } else if ("description".equals(qName)) {
            info.setDescription(attributes.getValue("data"));
        } else if ("device".equals(qName)) {
            info.setDeviceName(attributes.getValue("data"));
        } else if ("build".equals(qName)) {
            info.setBuildTime(attributes.getValue("data"));
        } else if ("md5".equals(qName)) {
            info.setFileMD5(attributes.getValue("data"));
        }
    }

    public List<UpdateInfo> getUpdates() {
        return updates;
    }
}
