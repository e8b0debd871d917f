// Plain stand-in for WebObjects' WOWebServiceRegistrar: the application server that would serve
// the web service is not rebuilt here. A registration is recorded and said on standard output.
package com.webobjects.appserver;

import java.util.HashMap;
import java.util.Map;

public class WOWebServiceRegistrar {

	private static final Map<String, Class<?>> services = new HashMap<String, Class<?>>();

	public static void registerWebService(String name, Class<?> serviceClass, boolean allowsAllMethods) {
		services.put(name, serviceClass);
		System.out.println("Registered web service " + name + ": " + serviceClass.getName());
	}
}
