/*
 * Records a session's display name and creation time, for the shared online list.
 */
package pl.org.pelvatec.bbs;

import java.util.Date;

class ConnectedUser {
    
    private Date mDate;
    private String mName;
    
    public ConnectedUser(String name) {
        mName = name;
        mDate = new Date();
    }
    
    public String getName() {
        return mName;
    }
        
}
