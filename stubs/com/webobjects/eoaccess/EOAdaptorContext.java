// Stand-in for WebObjects' EOAdaptorContext (not served by any registry).
package com.webobjects.eoaccess;

public class EOAdaptorContext {

	private final EOAdaptor adaptor;

	EOAdaptorContext(EOAdaptor adaptor) {
		this.adaptor = adaptor;
	}

	public EOAdaptorChannel createAdaptorChannel() {
		return new EOAdaptorChannel(adaptor);
	}
}
