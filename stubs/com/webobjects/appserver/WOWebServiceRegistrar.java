// Plain stand-in for WebObjects' WOWebServiceRegistrar: the application server that would serve
// the web service is not rebuilt here. A registration is said on standard output.
package com.webobjects.appserver;

public class WOWebServiceRegistrar {

	public static void registerWebService(String name, Class<?> serviceClass, boolean allowsAllMethods) {
		System.out.println("Registered web service " + name + ": " + serviceClass.getName());
	}
}
