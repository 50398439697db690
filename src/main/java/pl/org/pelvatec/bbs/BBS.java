/*
 * Runs one telnet session of a bulletin board: run shows the message of the day, logs the caller
 * in, then loops reading single keys and dispatching them to board, message, account and sysop
 * actions. The instance fields hold the session's cursor (user id, current board and current
 * message), which every navigation key reads and updates through Database calls. The user id
 * decides rights: 0 is a guest, a positive id is a registered user, and id 1 also gets the sysop
 * key. A static list, guarded by a static lock, is shared by all sessions so each can show who is
 * online.
 */
package pl.org.pelvatec.bbs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.wimpi.telnetd.io.BasicTerminalIO;
import net.wimpi.telnetd.net.ConnectionData;

import org.apache.log4j.Logger;

import pl.org.pelvatec.bbs.io.MyIO;

class BBS {
    
    /**
     * Message the cursor points at, or null when the current board has no messages, which disables
     * the show, move, delete and edit keys.
     */
    private BoardMessage mMessage = null;
    /**
     * Negative means not logged in or failed, 0 means guest and positive means a registered user;
     * id 1 is the sysop.
     */
    private int mId = -1;
    /**
     * Database id of the current board, not the number typed at the prompt; getBoardId maps the
     * number to this id.
     */
    private int mBoard = 1;
    private String mBoardName;
    /**
     * Wraps the telnet terminal; getBasicIO reaches the raw terminal for colours, screen erase and
     * cursor control.
     */
    private MyIO mIO;
    private ConnectionData mCData;
    private ConnectedUser mConnectedUser;
    private static final int MAX_TRIES = 5;
    private static Logger logger = Logger.getLogger(BBS.class);
    /**
     * Shared by every session, so all reads and writes go through mCUlock.
     */
    private static List<ConnectedUser> connectedUsers = new ArrayList<>();
    private static final Object mCUlock = new Object();
    
    /**
     * Keys are shown in uppercase, but run matches them as lowercase characters.
     */
    private static final String MAIN_MENU = 
        "  #  - Change board\r\n" +
        "  [  - Previous message\r\n" +
        "  ]  - Next message\r\n" +
        "  {  - First message\r\n" +
        "  }  - Last message\r\n" +
        "  A  - Add new message\r\n" +
        "  D  - Delete current message\r\n" +
        "  E  - Edit current message\r\n" +
        "  H  - Show this menu\r\n" +
        "  L  - List boards\r\n" +
        "  P  - Change password\r\n" +
        "  S  - Show current message\r\n" +
        "  U  - Show connected users\r\n" +
        "  X  - Logoff"
    ;
    
    /**
     * Shown when mId is 0 or less; it leaves out P, A, D and E, which run ignores for guests.
     */
    private static final String MAIN_MENU_GUEST = 
        "  #  - Change board\r\n" +
        "  [  - Previous message\r\n" +
        "  ]  - Next message\r\n" +
        "  {  - First message\r\n" +
        "  }  - Last message\r\n" +
        "  H  - Show this menu\r\n" +
        "  L  - List boards\r\n" +
        "  S  - Show current message\r\n" +
        "  U  - Show connected users\r\n" +
        "  X  - Logoff"
    ;
    
    public BBS(BasicTerminalIO io, ConnectionData cdata) {
        mIO = new MyIO(io);
        mCData = cdata;
    }
    
    /**
     * The stages run in order: login sets mId, which gates every later key. The user joins the
     * shared list only after login and is removed in the finally block, however the command loop
     * ends.
     */
    public void run() {
        show_motd();
        try {
            mIO.println();
            login();
            // login leaves mId negative only when every one of its MAX_TRIES attempts failed.
            if (mId < 0) {
                logger.info("5 failed login attempts from " + mCData.getHostAddress());
                mIO.println("Access denied");
                return;
            }
            mIO.getBasicIO().eraseScreen();
            mIO.getBasicIO().homeCursor();
        } catch (IOException ex) {
            logger.info("Lost connection");
            return;
        }
        // Guest sessions are named GUEST rather than looked up; this name is what other sessions
        // see in the online list.
        String name =  (mId == 0) ? "GUEST" : Database.getUserName(mId);
        logger.info("User " + name  + " logged in from " + mCData.getHostAddress());
        // The log entry is written for guests too, with id 0.
        Database.addLog(mId);
        
        // Runs before this session joins the list, so it shows only the other callers.
        show_connected_users();
        
        mConnectedUser = new ConnectedUser(name);
        synchronized(mCUlock) {
            connectedUsers.add(mConnectedUser);
        }
        
        boolean prompt = true;
        try {
            // Every session starts on the board numbered 1, at its first message.
            mBoard = Database.getBoardId(1);
            mBoardName = Database.getBoardName(mBoard);
            mMessage = Database.getFirstMessage(mBoard);
            
            mIO.println("\r\nMain menu\r\n");
            show_main_menu();
            mIO.println();
            
            while (true) {
                
                // The prompt, and the new-message check for registered users, are redrawn only
                // after a key that did something; other keys are read silently.
                if (prompt) {
                    if (mId > 0) {
                        check_messages();
                    }
                    show_prompt();
                    prompt = false;
                }
                char c = mIO.inputchar();

                // Only user id 1 gets the sysop menu, where the next key picks the tool.
                if (c == ';' && mId == 1) {
                    //System admin tools
                    mIO.print(";");
                    sysop_menu();
                    prompt = true;
                }
                
                // Logoff only breaks the loop; removal from the online list happens in finally.
                if (c == 'x') {
                    break;
                }

                // Characters between '0' and ':' exclusive are the digits 1 to 9. For example '3'
                // is echoed and looked up as board number 3; a result of -1 means no such board
                // and leaves the cursor unchanged.
                if (c > '0' && c < ':') {
                    //choose board
                    mIO.print("" + (c - '0'));
                    int board = Database.getBoardId(c - '0');
                    if (board == -1) {
                        mIO.println("\r\nInvalid board number.");
                    } 
                    else {
                        mBoard = board;
                        mBoardName = Database.getBoardName(board);
                        mMessage = Database.getFirstMessage(board);
                        mIO.println();
                    }
                    prompt = true;
                }

                if (c == 'l') {
                    mIO.println("L\r\n");
                    list_boards();
                    prompt = true;
                }
                else if (c == 'h') {
                    mIO.println("H\r\n");
                    show_main_menu();
                    prompt = true;
                }
                else if (c == 'p' && mId > 0) {
                    mIO.println("P\r\n");
                    change_password();
                    prompt = true;
                }
                else if (c == 'u') {
                    mIO.println("U\r\n");
                    show_caller_log();
                    show_connected_users();
                    prompt = true;
                }
                else if (c == 'a' && mId > 0) {
                    mIO.println("A\r\n");
                    // A saved message goes at the end of the board, so the cursor jumps to the
                    // board's last message.
                    if (add_message()) {
                        mMessage = Database.getLastMessage(mBoard);
                        mIO.println();
                        mIO.println("Your message has been saved.");                    
                    }
                    prompt = true;
                }
                else if (mMessage != null) {
                    if (c == 's') {
                        mIO.println("S\r\n");
                        show_message();
                        prompt = true;
                    }
                    else if (c == '{') {
                        mIO.println("{\r\n");
                        mMessage = Database.getFirstMessage(mBoard);
                        show_message();
                        prompt = true;
                    }
                    else if (c == '}') {
                        mIO.println("}\r\n");
                        mMessage = Database.getLastMessage(mBoard);
                        show_message();
                        prompt = true;
                    }
                    else if (c == ']') {
                        mIO.println("]\r\n");
                        // Neighbours are found by the current message's date, not by its number.
                        BoardMessage msg = Database.getNextMessage(mBoard, mMessage.date);
                        if (msg != null) {
                            mMessage = msg;
                            show_message();
                        } else {
                            mIO.println("No more messages.");
                        }
                        prompt = true;
                    }
                    else if (c == '[') {
                        mIO.println("[\r\n");
                        BoardMessage msg = Database.getPrevMessage(mBoard, mMessage.date);
                        if (msg != null) {
                            mMessage = msg;
                            show_message();
                        } else {
                            mIO.println("No more messages.");
                        }
                        prompt = true;
                    }
                    
                    if (mId > 0) {
                    
                        if (c == 'd') {
                            mIO.println("D\r\n");
                            // The sysop may delete any message; other users only those whose
                            // userId matches their own.
                            if (mId != 1 && mMessage.userId != mId) {
                                mIO.println("You can only delete your messages");
                            } else
                            {
                                String confirm = mIO.inputline("Confirm deleting message by typping 'yes'");
                                // Any answer other than yes, in any letter case, keeps the
                                // message.
                                if (confirm.equalsIgnoreCase("yes")) {
                                    Database.removeMessage(mMessage.id);
                                    // After deleting, the cursor moves to the next message by
                                    // date, or to the last one if there is none. With no messages
                                    // left, mMessage stays null and the message keys go quiet.
                                    mMessage = Database.getNextMessage(mBoard, mMessage.date);
                                    if (mMessage == null)
                                        mMessage = Database.getLastMessage(mBoard);
                                    if (mMessage == null)
                                        mIO.println("No more messages.");
                                }
                            }
                            prompt = true;
                        }
                        else
                        if (c == 'e') {
                            mIO.println("E\r\n");
                            if (mId != 1 && mMessage.userId != mId) {
                                mIO.println("You can only edit your messages");
                            } else
                            {
                                if (edit_message()) {
                                    mIO.println();
                                    mIO.println("Your message has been saved.");                    
                                }
                            }
                            prompt = true;
                        }
                    
                    }
                }

                // A blank line separates the output of a handled key from the next prompt.
                if (prompt) {
                    mIO.println();
                }
            }
            
        } catch (IOException ex) {
            // connection lost; cleanup happens in finally
            return;
        } finally {
            // mConnectedUser is set before this try begins, so it is not null here.
            logger.info("User " + mConnectedUser.getName() + " disconnected");
            synchronized(mCUlock) {
                connectedUsers.remove(mConnectedUser);
            }
        }
    }

    /**
     * Builds, for example, "Name#3/10: " for message number 3 of 10 on board Name, or just "Name:
     * " when there is no current message.
     */
    private void show_prompt() throws IOException {
        int count = Database.getBoardMessageCount(mBoard);
        StringBuilder sb = new StringBuilder();
        sb.append(mBoardName);
        if (mMessage != null) {
            sb.append('#').append(mMessage.nr).append("/" + count);
        }
        sb.append(": ");
        mIO.print(sb.toString());
    }
    
    /**
     * Allows up to MAX_TRIES attempts. 'new' registers and takes the new id, 'guest' in any case
     * sets 0 without a password, and anything else is checked against a password; a negative id
     * counts as a failed try.
     */
    private void login() throws IOException {
        
        int tries = 0;
        
        do {
            String name = mIO.inputline("Login");
            if (name.equalsIgnoreCase("new")) {
                register();
            } else if (name.equalsIgnoreCase("guest")) {
                mId = 0;
            }
            else {
                String password = mIO.inputpassword("Password");
                mId = Database.getUserId(name, password);
            }            
            if (mId < 0) {
                mIO.println("Invalid login or password.");
            }
            tries++;
        } while (mId < 0 && tries < MAX_TRIES);
        
    }

    /**
     * Repeats each prompt until valid: the login must be non-empty and unused, and the password
     * non-empty and typed the same twice. mId gets whatever addUser returns, so login treats a
     * negative result as a failure.
     */
    private void register() throws IOException {
        
        mIO.println("\r\nSelect login and password");
        
        String name;
        String pass;
        boolean repeat;
        
        do {
            
            repeat = false;
            name = mIO.inputline("Select login");
            
            if (name.equals("")) {
                repeat = true;
            }
            else if (Database.checkUserName(name)) {
                mIO.println("This name is already in use. Select another.");
                repeat = true;
            }
            
        } while (repeat);
        
        do {
            
            repeat = false;
            pass = mIO.inputpassword("Select password");
            
            if (pass.equals("")) {
                repeat = true;
            }
            else {
                String rpass = mIO.inputpassword("Repeat password");
                if (!pass.equals(rpass)) {
                    mIO.println("Passwords do not match.");
                    repeat = true;
                }
            }
            
        } while (repeat);
        
        mId = Database.addUser(name, pass);
    }

    /**
     * Echoes the chosen key; only 'b' (add board) has an action, and other keys do nothing.
     */
    private void sysop_menu() throws IOException {
        char c = mIO.inputchar();
        mIO.println(c + "");
        switch (c) {
            case 'b':
                add_board();
                break;
        }
    }

    /**
     * Empty input cancels. Otherwise the password is stored only if both entries match, and
     * setPassword's result picks the reply.
     */
    private void change_password() throws IOException {
        
        String pass = mIO.inputpassword("Type new password");
        if (pass.equals("")) {
            mIO.println("Cancelled.");
            return;
        }
        String rpass = mIO.inputpassword("Repeat new password");
        
        if (rpass.equals(pass)) {
            if (Database.setPassword(mId, rpass))
                mIO.println("Password changed");
            else
                mIO.println("Password not changed");
        }
        else {
            mIO.println("Passwords do not match");
        }
        
        
    }

    /**
     * Prints nothing for an empty log; entries are printed from the end of the list back to its
     * start, each through its toString.
     */
    private void show_caller_log() throws IOException {
        
        List<LogItem> log = Database.getLog();
        if (log.size() == 0) {
            return;
        }
        
        StringBuilder sb = new StringBuilder("Last 15 callers:\r\n\n");
        for (int i = log.size() - 1; i >= 0; i--) {
            sb.append(log.get(i)).append("\r\n");
        }
        mIO.println(sb.toString());
    }

    /**
     * Names are copied inside the lock and written outside it, so terminal output never holds up
     * other sessions. Nothing is printed when the list is empty, and output errors are dropped so
     * callers need not handle them.
     */
    private void show_connected_users() {
        StringBuilder sb = new StringBuilder();
        sb.append("Connected users: ");
        
        synchronized(mCUlock) {
            if (connectedUsers.isEmpty())
                return;
            for (ConnectedUser cu : connectedUsers) {
                sb.append(cu.getName()).append(" ");
            }
        }
        
        try {
            mIO.println(sb.toString());
        } catch (Exception e) {
            
        }
    }

    private void show_main_menu() throws IOException {
        if (mId > 0)
            mIO.println(MAIN_MENU);
        else
            mIO.println(MAIN_MENU_GUEST);
    }
    
    /**
     * Streams the text file "motd" from the working directory in green, cutting each line to the
     * terminal width and pausing 100 ms per line; any exception, such as a missing file, just
     * skips the rest.
     */
    private void show_motd() {
        try (FileInputStream fstream = new FileInputStream("motd")) {
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            mIO.getBasicIO().setForegroundColor(BasicTerminalIO.GREEN);
            int cols = mIO.getBasicIO().getColumns();
            while ((strLine = br.readLine()) != null) 
            {
                if (strLine.length() > cols)
                    strLine = strLine.substring(0, cols);
                mIO.print(strLine + "\r\n");
                Thread.sleep(100);
            }
            mIO.getBasicIO().setForegroundColor(BasicTerminalIO.WHITE);
            in.close();
        } catch (Exception e) {
            
        }
    }
    
    /**
     * Prints the header, a blank line, then the body.
     */
    private void show_message() throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(mMessage.getHeader());
        sb.append("\r\n\n");
        sb.append(mMessage.body);
        mIO.println(sb.toString());
    }

    /**
     * Empty editor text, as after /abt, saves nothing and returns false; otherwise the result of
     * addMessage is returned.
     */
    private boolean add_message() throws IOException {
        Editor ed = new Editor(mIO);
        ed.run();
        String body = ed.getValue();
        if (body.equals("")) {
            return false;
        }
        return Database.addMessage(mId, mBoard, body);
    }
    
    /**
     * Preloads the editor with the current body; an empty result leaves the message untouched.
     * After saving, the message is reloaded so mMessage and later displays show the new body.
     */
    private boolean edit_message() throws IOException {
        Editor ed = new Editor(mIO);
        ed.setValue(mMessage.body);
        ed.run();
        String body = ed.getValue();
        if (body.equals("")) {
            return false;
        }
        Database.setMessage(mMessage.id, body);
        mMessage = Database.getMessage(mMessage.id);
        return true;
    }
    
    /**
     * An empty name cancels and a taken name asks again; the board list is shown afterwards so the
     * sysop sees the new entry.
     */
    private void add_board() throws IOException {
        
        boolean repeat = false;
        String name;
        
        do {
            repeat = false;
            name = mIO.inputline("Enter name for new board");
            if (name.equals("")) {
                return;
            }
            else if (Database.checkBoardName(name)) {
                mIO.println("There is already board by this name. Choose another one.");
                repeat = true;
            }
        } while (repeat);
        
        Database.addBoard(name);
        
        list_boards();
        
    }
    
    /**
     * Prints one line per board: number, name and message count in parentheses.
     */
    private void list_boards() throws IOException {
        List<Board> boards = Database.getBoards();
        for(Board board : boards) {
            mIO.println(board.nr + " " + board.name + " (" + board.messages + ")");
        }        
    }

    /**
     * Called before each prompt for registered users; prints one line per board that
     * getNewMessages reports, and nothing if it reports none.
     */
    private void check_messages() throws IOException {
        
        List<NewMessages> newMessagesList = Database.getNewMessages(mId);
        if (!newMessagesList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (NewMessages nm : newMessagesList) {
                sb.append(nm.count);
                sb.append(" new messages in ");
                sb.append(nm.boardName);
                sb.append("\r\n");
            }
            mIO.println(sb.toString());
        }        
        
    }
    
}
