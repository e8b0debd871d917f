// Plain stand-in for WebObjects' WOApplication: the application server is a host program that is
// not rebuilt here. It only gives the application its name.
package com.webobjects.appserver;

public class WOApplication {

	public String name() {
		return getClass().getSimpleName();
	}
}
