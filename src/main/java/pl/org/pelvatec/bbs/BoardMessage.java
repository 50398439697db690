package pl.org.pelvatec.bbs;

import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * One message of a board. nr is its position on the board by date, as the prompt shows it.
 */
class BoardMessage {
    public int id;
    public int userId;
    public int nr;
    public String userName;
    public String body;
    public Date date;

    /**
     * Printed above the body, e.g. "Message #3 from SYSOP, 2026-12-17 10:43".
     */
    public String getHeader() {
        return "Message #" + nr + " from " + userName + ", "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }
}
