// Plain stand-in for WebObjects' WOSession: the application server is not rebuilt here.
package com.webobjects.appserver;

public class WOSession {
}
