/*
 * Starts the board: initializes the database, loads the telnet server settings from
 * telnetd.properties in the working directory, then creates and starts the TelnetD server.
 */
package pl.org.pelvatec.bbs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.wimpi.telnetd.BootException;
import net.wimpi.telnetd.TelnetD;

public class Loader {
    
    public static void main(String[] args) throws IOException, BootException {
        
        Database.initDatabase();
        
        InputStream is = new FileInputStream("telnetd.properties");
        
        Properties props = new Properties();
        props.load(is);
        is.close();
        
        TelnetD telnet = TelnetD.createTelnetD(props);
        telnet.start();
        
    }
    
}
