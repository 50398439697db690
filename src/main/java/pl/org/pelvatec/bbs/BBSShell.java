package pl.org.pelvatec.bbs;

import net.wimpi.telnetd.net.Connection;
import net.wimpi.telnetd.net.ConnectionEvent;
import net.wimpi.telnetd.shell.Shell;

/**
 * The login shell named in telnetd.properties: one BBS session per telnet connection. telnetd
 * closes the connection when run returns.
 */
public class BBSShell implements Shell {

    /**
     * Called by telnetd's shell manager for each new connection.
     */
    public static Shell createShell() {
        return new BBSShell();
    }

    public void run(Connection connection) {
        connection.addConnectionListener(this);
        new BBS(connection.getTerminalIO(), connection.getConnectionData()).run();
    }

    public void connectionIdle(ConnectionEvent ce) {
    }

    /**
     * Closing the connection ends the session's read with an IOException, so BBS takes the user
     * off the connected list.
     */
    public void connectionTimedOut(ConnectionEvent ce) {
        ce.getConnection().close();
    }

    public void connectionLogoutRequest(ConnectionEvent ce) {
        ce.getConnection().close();
    }

    public void connectionSentBreak(ConnectionEvent ce) {
    }
}
