/*
 * Builds the WebObjects application, registering EOServer as a web service, then blocks in an
 * EOServer loop; an IOException ends it with a printed stack trace.
 */
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOWebServiceRegistrar;

import java.io.IOException;

public class Application extends WOApplication {

	public static void main(String argv[]) {
		System.out.println("Info: Launching EOServer ...");
		new Application();
		try {
			EOServer serv = new EOServer();
			serv.runLoop();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public Application() {
		System.out.println("Welcome to " + this.name() + "!");
		WOWebServiceRegistrar.registerWebService("EOServerWebServices", EOServer.class, true);
	}
}
