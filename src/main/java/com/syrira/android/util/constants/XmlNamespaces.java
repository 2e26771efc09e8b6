/*
 * Holds the XML namespace URIs for Android attributes and the com.syrira.android package; never
 * instantiated.
 */
package com.syrira.android.util.constants;

public class XmlNamespaces {
	
	public static final String NAMESPACE_ANDROID = "http://schemas.android.com/apk/res/android";
	public static final String NAMESPACE_SYRIRA = "http://schemas.android.com/apk/res/com.syrira.android";
	
	private XmlNamespaces() {}
}
