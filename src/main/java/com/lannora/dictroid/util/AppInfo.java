/*
 * Builds an AppInfo from an XML file by walking it with a pull parser and copying the text of
 * known elements into the public fields. The file must contain an info element somewhere. Any
 * failure is wrapped in an IllegalStateException, whether it is a missing info element, a
 * malformed company URL or an I/O error. Fields whose elements are absent stay null, and
 * versionNumber stays 0.
 */
package com.lannora.dictroid.util;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Information about an application, read from an XML info file.
 */
public class AppInfo {
	public Uri uri;
	
	public String title;
	
	public String subTitle;
	
	public String versionName;
	
	public int versionNumber;
	
	public String companyName;
	
	public URL companyUrl;
	
	public String copyright;
	
	/**
	 * The returned object holds only the fields whose elements appeared. A repeated element
	 * overwrites the value read earlier.
	 */
	public static AppInfo parse(File info) {
		AppInfo appInfo = new AppInfo();
		FileInputStream stream = null;
		try {
			 XmlPullParserFactory factory =
					 XmlPullParserFactory.newInstance();
			 
			 XmlPullParser parser = factory.newPullParser();
			 
			 stream = new FileInputStream(info);
			 
			 // A null encoding lets the parser detect the encoding from the stream itself.
			 parser.setInput(
					 stream,
					 null);
			 
			 // This only records that the element was seen. Known elements are accepted whether or
			 // not they sit inside it.
			 boolean infoEncountered = false;
			 
			 int eventType = parser.getEventType();
			 
	        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name;
            if (eventType == XmlPullParser.START_TAG) {
                name = parser.getName();
                if ("info".equals(name)) {
                	infoEncountered = true;
                } else if ("uri".equals(name)) {
                	// nextText reads the element's text and leaves the parser on its end tag, so
                	// the next() at the bottom of the loop moves past it.
                	String value =
                			parser.nextText();
                	if (value != null) {
                		appInfo.uri = Uri.parse(value);
                	}
                } else if ("title".equals(name)) {
                	appInfo.title = parser.nextText();
                } else if ("subTitle".equals(name)) {
                	appInfo.subTitle = parser.nextText();
                } else if ("versionName".equals(name)) {
                	appInfo.versionName = parser.nextText();
                } else if ("versionNumber".equals(name)) {
                	String value =
                			parser.nextText();
                	
                	// A blank value leaves versionNumber at 0. A non-numeric value also leaves it
                	// at 0 and is reported with its raw text instead of failing the whole parse.
                	if (!StringUtils.isBlank(value)) {
                		try {
                			appInfo.versionNumber =
                					Integer.parseInt(value);
                		} catch (Exception e) {
                			Map<String, String> details =
                					Collections.singletonMap(
                							"versionNumber",
                							value);
                			ErrorReporter.logErrorWithDetails(
                					"versionNumberError",
                					e,
                					details,
                					null);
                		}
                	}
                } else if ("companyName".equals(name)) {
                	appInfo.companyName = parser.nextText();
                } else if ("companyUrl".equals(name)) {
                	String value =
                			parser.nextText();
                	if (!StringUtils.isBlank(value)) {
                		// A malformed URL throws here and, through the outer catch, aborts the
                		// whole parse.
                		appInfo.companyUrl = new URL(value);
                	}
                } else if ("copyright".equals(name)) {
                	appInfo.copyright = parser.nextText();
                } else {
                	// Unknown tags are only logged. The loop still visits their children, so known
                	// elements nested inside them are read.
                	Log.i(LOG_TAG, "ignoring tag: " + name);
                }
            }
            
            eventType = parser.next();
        }
        
        if (!infoEncountered) {
        	throw new IOException("Could not find info element");
        }
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "Unable to close stream", e);
				}
			}
		}
		
		return appInfo;
	}
	
	private static final String LOG_TAG =
			AppInfo.class.getSimpleName();
}
