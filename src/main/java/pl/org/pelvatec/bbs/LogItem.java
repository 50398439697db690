package pl.org.pelvatec.bbs;

import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * One login from the callers log.
 */
class LogItem {
    public String User;
    public Date Date;

    /**
     * One caller-log line, e.g. "SYSOP 2026-12-17 10:43".
     */
    public String toString() {
        return User + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date);
    }
}
