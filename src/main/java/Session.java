/*
 * Session class for the application; it adds nothing to the behaviour inherited from WOSession.
 */
import com.webobjects.appserver.WOSession;

public class Session extends WOSession {

}
