/*
 * Keeps a bulletin board in one SQLite file: it creates the schema, seeds a first account and
 * board, and then reads and writes users, boards, board messages, visit times and a login log.
 * Each call loads the SQLite JDBC driver, opens its own connection to the same file, runs one or a
 * few statements and closes it, so no connection is kept between calls. Every method except
 * initDatabase runs inside a block synchronized on one shared lock, so within this JVM those calls
 * run one at a time. Board messages are ordered and numbered only by their date column, and
 * getNewMessages both reads and moves a user's last_seen time. Exceptions are caught and logged,
 * and the caller gets a fallback value such as -1, false, null, an empty string, zero or an empty
 * list.
 */
package pl.org.pelvatec.bbs;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *
 * Metody statyczne wykonujące podstawowe operacje na bazie danych sqlite.
 *
 *
 */
class Database {

    /**
     * Every catch block sends its exception here. Because the methods return fallback values
     * instead of throwing, this log is the only trace of a failed call.
     */
    private static Logger logger = Logger.getLogger(Database.class);

    /**
     * Shared monitor taken by every method except initDatabase, so that within this JVM only one
     * of them works on the database at a time.
     */
    private static final Object mLock = new Object();


    /**
     * The name has no directory in it, so the sqlite URL resolves it against the process's working
     * directory. Every method builds its connection URL from this constant.
     */
    private static final String DBFILE = "bbs.db";
    /**
     * Zapytania CREATE TABLE tworzące pustą bazę danych.
     *
     */
    private static final String CREATE_USERS = "CREATE TABLE IF NOT EXISTS users (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, password TEXT NOT NULL, last_seen INTEGER)";

    /**
     * date holds the posting time that addMessage sets. It is the only key used to order, browse
     * and number messages. board_id holds the id of a row in boards.
     */
    private static final String CREATE_MESSAGES = "CREATE TABLE IF NOT EXISTS messages (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL, date INTEGER NOT NULL, body TEXT NOT NULL, board_id INTEGER)";

    /**
     * number is the display position, kept apart from the autoincrement id. getBoardId looks
     * boards up by it, getBoards sorts by it, and addBoard sets it to the board count plus one.
     */
    private static final String CREATE_BOARDS = "CREATE TABLE IF NOT EXISTS boards (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, number INTEGER NOT NULL, name TEXT NOT NULL)";

    private static final String CREATE_PRIVATE_MESSAGES = "CREATE TABLE IF NOT EXISTS private_messages (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, sender_id INTEGER NOT NULL, recipient_id INTEGER NOT NULL, date INTEGER NOT NULL, body TEXT NOT NULL)";

    /**
     * Each row records one login written by addLog, and getLog reads the most recent ones.
     */
    private static final String CREATE_LOG = "CREATE TABLE IF NOT EXISTS log (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,user_id INTEGER NOT NULL,date INTEGER NOT NULL)";

    /**
     * Seed account, inserted by initDatabase only when the users table is empty. Its last_seen
     * starts at 0, the same value addUser stores for new accounts.
     */
    private static final String CREATE_SYSOP = "INSERT INTO users (name, password, last_seen) VALUES ('SYSOP', 'sysop', 0)";

    /**
     * Seed board, inserted only when boards is empty. It gets display number 1, so getBoardId(1)
     * finds it.
     */
    private static final String CREATE_MAIN_BOARD = "INSERT INTO boards (name, number) VALUES ('MAIN', 1)";


    /**
     * Zapytania pobierające wiersze z bazy danych
     *
     */
    private static final String SELECT_USER_ID = "SELECT id FROM users WHERE name=? AND password=?";//arg1=nazwa użytkownika, arg2=hasło

    /**
     * nr is the message's position within its board: the count of messages on the same board whose
     * date is not later than its own. Example: for dates 10, 20 and 30 on one board, the message
     * at 20 gets nr 2. If two messages both had date 20, each would get nr 3.
     */
    private static final String SELECT_MESSAGE = "SELECT m.id id, m.user_id userId, m.date date, m.body body, u.name name, (SELECT COUNT(n.id) FROM messages AS n WHERE n.board_id = m.board_id AND n.date<=m.date) nr FROM messages as m JOIN users as u ON m.user_id=u.id WHERE m.id=?";

    /**
     * Uses the same columns and aliases as SELECT_MESSAGE, so every message reader maps rows the
     * same way. It picks the board's earliest message by date.
     */
    private static final String SELECT_FIRST_MESSAGE = "SELECT m.id id, m.user_id userId, m.date date, m.body body, u.name name, (SELECT COUNT(n.id) FROM messages AS n WHERE n.board_id = m.board_id AND n.date<=m.date) nr FROM messages as m JOIN users as u ON m.user_id=u.id WHERE m.board_id=? ORDER BY m.date ASC LIMIT 1";//1=Board_id

    /**
     * Same as SELECT_FIRST_MESSAGE but sorted descending, so it yields the board's newest message.
     */
    private static final String SELECT_LAST_MESSAGE = "SELECT m.id id, m.user_id userId, m.date date, m.body body, u.name name, (SELECT COUNT(n.id) FROM messages AS n WHERE n.board_id = m.board_id AND  n.date<=m.date) nr FROM messages as m JOIN users as u ON m.user_id=u.id WHERE m.board_id=? ORDER BY m.date DESC LIMIT 1";// 1=Board_id

    /**
     * Moves forward by date, not by id. It returns the earliest message on the board whose date is
     * strictly after the given one, so a message with exactly the given date is not returned.
     */
    private static final String SELECT_NEXT_MESSAGE = "SELECT m.id id, m.user_id userId, m.date date, m.body body, u.name name, (SELECT COUNT(n.id) FROM messages AS n WHERE n.board_id = m.board_id AND  n.date<=m.date) nr FROM messages as m JOIN users as u ON m.user_id=u.id WHERE m.board_id=? AND m.date>? ORDER BY m.date ASC LIMIT 1"; //1=Board_id, 2=date

    /**
     * Backward counterpart of SELECT_NEXT_MESSAGE: the latest message on the board whose date is
     * strictly before the given one.
     */
    private static final String SELECT_PREV_MESSAGE = "SELECT m.id id, m.user_id userId, m.date date, m.body body, u.name name, (SELECT COUNT(n.id) FROM messages AS n WHERE n.board_id = m.board_id AND  n.date<=m.date) nr FROM messages as m JOIN users as u ON m.user_id=u.id WHERE m.board_id=? AND m.date<? ORDER BY m.date DESC LIMIT 1";//1=Board_id, 2=date

    /**
     * Compared against the upper-cased name, which is how addUser stores names.
     */
    private static final String SELECT_USER_COUNT = "SELECT COUNT(id) FROM users WHERE name=?";//1=nazwa użytkownika

    private static final String SELECT_BOARD_COUNT = "SELECT COUNT(id) FROM boards WHERE name=?";//1=nazwa forum


    /**
     * Zapytania dodające wiersze do bazy danych
     *
     */
    private static final String INSERT_MESSAGE = "insert into messages(user_id, body, date, board_id) values (?, ?, ?, ?)";//1=user_id, 2=body, 3=date, 4=board_id

    private static final String INSERT_USER = "insert into users (name, password, last_seen) values (?, ?, ?)";//1=nazwa,2=hasło, 3=last_seen

    /**
     * Zapytania CRUD do modyfikacji bazy.
     *
     */

    private static final String SELECT_BOARDS = "SELECT b.id, b.number nr, b.name name, (SELECT COUNT(id) FROM messages AS m WHERE m.board_id=b.id) FROM boards AS b ORDER BY b.number ASC";

    private static final String SELECT_BOARD_ID = "SELECT id FROM boards WHERE number=?";//1=numer

    private static final String SELECT_USER_NAME = "SELECT name FROM users WHERE id=?";//1=id

    private static final String UPDATE_PASSWORD = "UPDATE users SET password=? WHERE id=?";//1=hasło, 2=id

    private static final String DELETE_MESSAGE = "DELETE FROM messages WHERE id=?";//1=id

    private static final String UPDATE_MESSAGE = "UPDATE messages SET body=? WHERE id=?";//1=body, 2=id

    private static final String UPDATE_USER_LASTSEEN = "UPDATE users SET last_seen=? WHERE id=?";//1=date, 2=id

    private static final String SELECT_USER_LASTSEEN = "SELECT last_seen FROM users WHERE id=?";//1=id

    /**
     * For each board, the inner query counts messages newer than the given date that the given
     * user did not write. The outer filter drops boards whose count is zero, so only boards with
     * something new are listed.
     */
    private static final String SELECT_NEW_MESSAGES = "select name, count from (select b.name name, (select count(m.id) from messages as m where m.board_id=b.id and m.date>? and m.user_id!=?) count from boards as b) where count>0";//1=date, 2=user_id


    private static final String SELECT_BOARD_NAME = "SELECT name FROM boards WHERE id=?";//1=id

    private static final String SELECT_BOARD_MESSAGE_COUNT = "SELECT COUNT(id) FROM messages WHERE board_id=?";//1=board_id

    private static final String INSERT_LOG = "INSERT INTO log (user_id, date) VALUES (?, ?)";
    /**
     * The inner join keeps only log rows whose user row exists. Rows come newest first, with at
     * most 15 returned.
     */
    private static final String SELECT_LOG = "SELECT u.name, l.date FROM log AS l JOIN users AS u ON l.user_id=u.id ORDER BY l.date DESC LIMIT 15";


     /**
     * Inicjalizuje bazę danych tworząc potrzebne tabele w pliku bazy sqlite.
     * @return true jeśli nie wystąpiły błędy
     *
     */
    public static boolean initDatabase() {
        // Starts as true and is set to false only in the catch. Any exception at any step,
        // including loading the driver, makes the method report failure.
        boolean result=true;
        try{
            // Loading the driver class lets DriverManager resolve the jdbc:sqlite URL. Every
            // method repeats this step.
            Class.forName("org.sqlite.JDBC");
            Connection conn= DriverManager.getConnection("jdbc:sqlite:"+ DBFILE);
            Statement stat=conn.createStatement();

            // Each statement uses IF NOT EXISTS, so running this against an existing file leaves
            // its tables and rows as they are.
            stat.addBatch(CREATE_USERS);
            stat.addBatch(CREATE_MESSAGES);
            stat.addBatch(CREATE_BOARDS);
            stat.addBatch(CREATE_PRIVATE_MESSAGES);
            stat.addBatch(CREATE_LOG);
            stat.executeBatch();

            // Seeding depends on the table being empty, not on whether it was just created, so a
            // database that already has users gets no extra account.
            ResultSet rs=stat.executeQuery("SELECT COUNT(id) FROM users");
            // COUNT always returns exactly one row, so the result of next() is not checked.
            rs.next();
            if (rs.getInt(1)==0){
                stat.execute(CREATE_SYSOP);
                logger.info("Creating SYSOP account");
            }
            rs.close();

            // The same empty-table check for boards, so MAIN is created only while no board exists
            // at all.
            rs=stat.executeQuery("SELECT COUNT(id) FROM boards");
            rs.next();
            if (rs.getInt(1)==0){
                stat.execute(CREATE_MAIN_BOARD);
                logger.info("Creating board MAIN");
            }
            rs.close();

            // Reached only on success. This method does not take mLock, so it is not serialized
            // against other calls made at the same time.
            conn.close();
        } catch (Exception ex){
            logger.error(ex);
            result=false;
        }
        return result;
    }


    /**
     * Dodaje nowego użytkownika do bazy danych.
     *
     * @param name nazwa użytkownika.
     * @param pass hasło użytkownika.
     * @return Id nowo utworzonego użytkownika.
     */
    public static int addUser(String name, String pass){
        // Stays -1 if the insert or the id lookup throws.
        int id=-1;

        synchronized(mLock) {
            try{
                Class.forName("org.sqlite.JDBC");
                Connection conn= DriverManager.getConnection("jdbc:sqlite:"+ DBFILE);
                PreparedStatement prep=conn.prepareStatement(INSERT_USER);
                // Names are stored upper-cased. checkUserName and getUserId upper-case their
                // argument too, so "jan" and "Jan" refer to the same account.
                prep.setString(1, name.toUpperCase());
                prep.setString(2, pass);
                prep.setInt(3,0);
                prep.execute();
                Statement stat=conn.createStatement();
                // last_insert_rowid is tracked per connection, so it has to run on this same
                // connection after the insert to give the new row's id.
                ResultSet rs=stat.executeQuery("select last_insert_rowid();");
                if (rs.next()) id=rs.getInt(1);
                rs.close();
                conn.close();
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        return id;
    }

    /**
     * Zmienia hasło użytkownika.
     *
     * @param id identyfikator użytkownika
     * @param pass nowe hasło
     * @return true jeśli nie wystąpiły błędy
     */
    public static boolean setPassword(int id, String pass){
        // Stays true even when no user has this id, because an UPDATE that matches no row does not
        // throw. Only an exception makes it false.
        boolean result=true;
        synchronized(mLock) {
            try{
                Class.forName("org.sqlite.JDBC");
                Connection conn= DriverManager.getConnection("jdbc:sqlite:"+ DBFILE);
                PreparedStatement prep=conn.prepareStatement(UPDATE_PASSWORD);
                // Stored exactly as given. getUserId later compares the password for exact
                // equality, with no case folding.
                prep.setString(1, pass);
                prep.setInt(2, id);
                prep.execute();
                conn.close();
            }catch(Exception ex){
                logger.error(ex);
                result=false;
            }
        }
        return result;
    }

    /**
     * Sprawdza czy podana nazwa użytkownika jest zajęta.
     *
     * @param name nazwa do sprawdzenia
     * @return true jeśli nazwa istnieje
     */
    public static boolean checkUserName(String name){
        // Also stays false when the query throws.
        boolean result=false;

        synchronized(mLock) {
            try{
                Class.forName("org.sqlite.JDBC");
                Connection conn= DriverManager.getConnection("jdbc:sqlite:"+ DBFILE);
                PreparedStatement prep=conn.prepareStatement(SELECT_USER_COUNT);
                prep.setString(1, name.toUpperCase());
                ResultSet rs=prep.executeQuery();
                // users.name has no unique constraint in CREATE_USERS, so the count can exceed
                // one. Any count above zero gives true.
                if (rs.next())if (rs.getInt(1)>0) result=true;
                rs.close();
                conn.close();
            }catch(Exception ex){
                logger.error(ex);
            }
        }

        return result;
    }

    /**
     * Returns the stored, upper-cased name for an id. The result is null when no row matches or
     * the query fails.
     */
    public static String getUserName(int id){
        String name=null;

        synchronized(mLock) {
            try{
                Class.forName("org.sqlite.JDBC");
                Connection conn= DriverManager.getConnection("jdbc:sqlite:"+ DBFILE);
                PreparedStatement prep=conn.prepareStatement(SELECT_USER_NAME);
                prep.setInt(1, id);
                ResultSet rs=prep.executeQuery();
                if (rs.next()) name=rs.getString(1);
                rs.close();
                conn.close();
            }catch(Exception ex){
                logger.error(ex);
            }
        }

        return name;
    }

    /**
     * Sprawdza czy podana nazwa forum jest zajęta.
     *
     * @param name nazwa do sprawdzenia
     * @return true jeśli nazwa istnieje
     */
    public static boolean checkBoardName(String name){
        boolean result=false;

        synchronized(mLock) {
            try{
                Class.forName("org.sqlite.JDBC");
                Connection conn= DriverManager.getConnection("jdbc:sqlite:"+ DBFILE);
                PreparedStatement prep=conn.prepareStatement(SELECT_BOARD_COUNT);
                // Upper-cased to match the way addBoard stores board names.
                prep.setString(1, name.toUpperCase());
                ResultSet rs=prep.executeQuery();
                if (rs.next())if (rs.getInt(1)>0) result=true;
                rs.close();
                conn.close();
            }catch(Exception ex){
                logger.error(ex);
            }
        }

        return result;
    }

    /**
     * Pobiera id użytkownika na podstawie nazwy i hasła.
     *
     * @param name nazwa użytkownika
     * @param pass hasło użytkownika
     * @return id użytkownika lub -1 gdy nie ma takiego użytkownika
     */
    public static int getUserId(String name, String pass){
        // -1 stands both for "no matching name and password" and for a failed query, so the two
        // cases return the same value.
        int id=-1;

        synchronized(mLock) {
            try{
                Class.forName("org.sqlite.JDBC");
                Connection conn= DriverManager.getConnection("jdbc:sqlite:"+ DBFILE);
                PreparedStatement prep=conn.prepareStatement(SELECT_USER_ID);
                // Only the name is case-folded. The password must match the stored value exactly.
                prep.setString(1, name.toUpperCase());
                prep.setString(2, pass);
                ResultSet rs=prep.executeQuery();
                if (rs.next()) id=rs.getInt(1);
                else id=-1;
                rs.close();
                conn.close();
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        return id;
    }

    /**
     * Dodaje nowe forum do bazy danych.
     *
     * @param name nazwa forum
     * @return true jeśli nie wystąpiły błędy
     */

    public static boolean addBoard(String name){
        // Set to false only if an exception occurs.
        boolean result=true;

        synchronized(mLock) {
            try{
                Class.forName("org.sqlite.JDBC");
                Connection conn= DriverManager.getConnection("jdbc:sqlite:"+ DBFILE);
                Statement stat=conn.createStatement();
                int number;
                // The new display number is the current board count plus one: with boards 1 and 2
                // present, the new board gets 3. Holding mLock keeps two addBoard calls in this
                // JVM from reading the same count.
                ResultSet rs=stat.executeQuery("SELECT COUNT(id) FROM boards");
                rs.next();
                number=rs.getInt(1)+1;
                rs.close();
                PreparedStatement prep=conn.prepareStatement("INSERT INTO boards (name, number) VALUES (?, ?)");
                // The name is not checked for duplicates here. checkBoardName does that lookup,
                // using the same upper-casing.
                prep.setString(1, name.toUpperCase());
                prep.setInt(2, number);
                prep.execute();
                conn.close();
            } catch (Exception ex) {
                logger.error(ex);
                result=false;
            }
        }

        return result;
    }

    /**
     * Dodaje nowy wiersz do tabeli messages.
     *
     * @param user_id Id autora wpisu
     * @param board_id Id forum do którego dodany ma być nowy wpis
     * @param body Treść wpisu
     * @return true jeśli operacja zakończona powodzeniem
     */
    public static boolean addMessage(int user_id, int board_id, String body){
        // Set to false only if an exception occurs.
        boolean result=true;

        synchronized(mLock) {
            try{
                Class.forName("org.sqlite.JDBC");
                Connection conn= DriverManager.getConnection("jdbc:sqlite:"+ DBFILE);
                PreparedStatement prep=conn.prepareStatement(INSERT_MESSAGE);
                prep.setInt(1, user_id);
                prep.setString(2, body);
                // The current time becomes the message date. That date decides where the message
                // sits when browsing and what nr it gets.
                prep.setDate(3, new Date(new java.util.Date().getTime()));
                // board_id is the row id in boards, not the display number. getBoardId converts a
                // display number into this id.
                prep.setInt(4, board_id);
                prep.execute();
                conn.close();
            } catch (Exception ex) {
                logger.error(ex);
                result=false;
            }
        }

        return result;
    }


    /**
     * Deletes a message by id. nr is computed at query time, so later messages on the same board
     * show a number one lower the next time they are read.
     */
    public static void removeMessage(int id){
        synchronized(mLock) {
            try{
                Class.forName("org.sqlite.JDBC");
                Connection conn= DriverManager.getConnection("jdbc:sqlite:"+ DBFILE);
                PreparedStatement prep=conn.prepareStatement(DELETE_MESSAGE);
                prep.setInt(1, id);
                prep.execute();
                conn.close();
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
    }

    /**
     * Replaces only the body. The date and board stay the same, so the message keeps its place and
     * its nr.
     */
    public static void setMessage(int id, String body){
        synchronized(mLock) {
            try{
                Class.forName("org.sqlite.JDBC");
                Connection conn= DriverManager.getConnection("jdbc:sqlite:"+ DBFILE);
                PreparedStatement prep=conn.prepareStatement(UPDATE_MESSAGE);
                prep.setString(1, body);
                prep.setInt(2, id);
                prep.execute();
                conn.close();
            }catch(Exception ex){
                logger.error(ex);
            }
        }
    }

    /**
     * Fetches one message by id, with its author name and board position. Because of the join with
     * users, a message whose author row is missing comes back as null, as does an unknown id or a
     * failed query.
     */
    public static BoardMessage getMessage(int id){
        BoardMessage msg=null;
        synchronized(mLock) {
            try{
                Class.forName("org.sqlite.JDBC");
                Connection conn= DriverManager.getConnection("jdbc:sqlite:"+ DBFILE);
                PreparedStatement prep=conn.prepareStatement(SELECT_MESSAGE);
                prep.setInt(1, id);
                ResultSet rs=prep.executeQuery();
                if (rs.next()){
                    // Columns are read by the aliases defined in the query constants, which all
                    // five message readers share.
                    msg=new BoardMessage();
                    msg.id=rs.getInt("id");
                    msg.userName=rs.getString("name");
                    msg.body=rs.getString("body");
                    msg.date=rs.getDate("date");
                    msg.nr=rs.getInt("nr");
                    msg.userId=rs.getInt("userId");
                }
                rs.close();
                conn.close();
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        return msg;
    }

    /**
     * Starting point for browsing a board: its oldest message, or null if the board is empty or
     * the query fails.
     */
    public static BoardMessage getFirstMessage(int board_id){
        BoardMessage msg=null;
        synchronized(mLock) {
            try{
                Class.forName("org.sqlite.JDBC");
                Connection conn= DriverManager.getConnection("jdbc:sqlite:"+ DBFILE);
                PreparedStatement prep=conn.prepareStatement(SELECT_FIRST_MESSAGE);
                prep.setInt(1, board_id);
                ResultSet rs=prep.executeQuery();
                if (rs.next()){
                    msg=new BoardMessage();
                    msg.id=rs.getInt("id");
                    msg.userName=rs.getString("name");
                    msg.body=rs.getString("body");
                    msg.date=rs.getDate("date");
                    msg.nr=rs.getInt("nr");
                    msg.userId=rs.getInt("userId");
                }
                rs.close();
                conn.close();
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        return msg;
    }

    /**
     * The board's newest message, or null if the board is empty or the query fails.
     */
    public static BoardMessage getLastMessage(int board_id){
        BoardMessage msg=null;
        synchronized(mLock) {
            try{
                Class.forName("org.sqlite.JDBC");
                Connection conn= DriverManager.getConnection("jdbc:sqlite:"+ DBFILE);
                PreparedStatement prep=conn.prepareStatement(SELECT_LAST_MESSAGE);
                prep.setInt(1, board_id);
                ResultSet rs=prep.executeQuery();
                if (rs.next()){
                    msg=new BoardMessage();
                    msg.id=rs.getInt("id");
                    msg.userName=rs.getString("name");
                    msg.body=rs.getString("body");
                    msg.date=rs.getDate("date");
                    msg.nr=rs.getInt("nr");
                    msg.userId=rs.getInt("userId");
                }
                rs.close();
                conn.close();
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        return msg;
    }

    /**
     * Given the date of the message currently shown, returns the next one on the same board. It
     * returns null past the newest message, which marks the end of the board.
     */
    public static BoardMessage getNextMessage(int board_id, Date date){
        BoardMessage msg=null;
        synchronized(mLock) {
            try{
                Class.forName("org.sqlite.JDBC");
                Connection conn= DriverManager.getConnection("jdbc:sqlite:"+ DBFILE);
                PreparedStatement prep=conn.prepareStatement(SELECT_NEXT_MESSAGE);
                prep.setInt(1, board_id);
                prep.setDate(2, date);
                ResultSet rs=prep.executeQuery();
                if (rs.next()){
                    msg=new BoardMessage();
                    msg.id=rs.getInt("id");
                    msg.userName=rs.getString("name");
                    msg.body=rs.getString("body");
                    msg.date=rs.getDate("date");
                    msg.nr=rs.getInt("nr");
                    msg.userId=rs.getInt("userId");
                }
                rs.close();
                conn.close();
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        return msg;
    }

    /**
     * Steps backward from the given date. It returns null once the oldest message has been passed.
     */
    public static BoardMessage getPrevMessage(int board_id, Date date){
        BoardMessage msg=null;
        synchronized(mLock) {
            try{
                Class.forName("org.sqlite.JDBC");
                Connection conn= DriverManager.getConnection("jdbc:sqlite:"+ DBFILE);
                PreparedStatement prep=conn.prepareStatement(SELECT_PREV_MESSAGE);
                prep.setInt(1, board_id);
                prep.setDate(2, date);
                ResultSet rs=prep.executeQuery();
                if (rs.next()){
                    msg=new BoardMessage();
                    msg.id=rs.getInt("id");
                    msg.userName=rs.getString("name");
                    msg.body=rs.getString("body");
                    msg.date=rs.getDate("date");
                    msg.nr=rs.getInt("nr");
                    msg.userId=rs.getInt("userId");
                }
                rs.close();
                conn.close();
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        return msg;
    }

    /**
     * Lists, per board, how many messages by other users were posted since this user's last visit,
     * and then records the current time as the new last visit.
     */
    public static List<NewMessages> getNewMessages(int user_id){
        List<NewMessages> newMessagesList=new ArrayList<NewMessages>();
        synchronized(mLock) {
            try{
                Class.forName("org.sqlite.JDBC");
                // Fallback used when the user has no row. It is the current time, so no message is
                // newer and the result list stays empty.
                Date date=new Date(new java.util.Date().getTime());//default
                Connection conn= DriverManager.getConnection("jdbc:sqlite:"+ DBFILE);
                PreparedStatement prep=conn.prepareStatement(SELECT_USER_LASTSEEN);
                prep.setInt(1, user_id);
                ResultSet rs=prep.executeQuery();
                // last_seen is read before the update below overwrites it. If the order were
                // reversed, the comparison would always be against "now" and nothing would be
                // reported.
                if (rs.next()) date=rs.getDate(1);
                rs.close();//ustalenie; kiedy użytkownik był ostatnio

                prep=conn.prepareStatement(SELECT_NEW_MESSAGES);
                prep.setDate(1, date);
                // The user's own posts are excluded, so writing a message does not show it as new
                // to its author.
                prep.setInt(2, user_id);
                rs=prep.executeQuery();
                while(rs.next()){
                    NewMessages newMessages = new NewMessages();
                    newMessages.boardName=rs.getString(1);
                    newMessages.count=rs.getInt(2);
                    newMessagesList.add(newMessages);
                }
                rs.close();
                //oznaczenie czasu ostatniego odwiedzenia
                prep=conn.prepareStatement(UPDATE_USER_LASTSEEN);
                prep.setDate(1, new Date(new java.util.Date().getTime()));
                prep.setInt(2,user_id);
                prep.execute();
                conn.close();
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        // If an exception happens before the update, last_seen keeps its old value and the list
        // may be partial or empty.
        return newMessagesList;
    }

    /**
     * Lists every board in display-number order with its message count. The count comes from the
     * fourth, unaliased column, which is read by position.
     */
    public static List<Board> getBoards(){
        List<Board> boards=new ArrayList<Board>();
        synchronized(mLock) {
            try{
                Class.forName("org.sqlite.JDBC");
                Connection conn= DriverManager.getConnection("jdbc:sqlite:"+ DBFILE);
                Statement stat=conn.createStatement();
                ResultSet rs=stat.executeQuery(SELECT_BOARDS);
                Board board;
                while (rs.next()){
                    board=new Board();
                    board.id=rs.getInt(1);
                    board.nr=rs.getInt(2);
                    board.name=rs.getString(3);
                    // A board with no messages gets 0, because COUNT over no rows returns zero.
                    board.messages=rs.getInt(4);
                    boards.add(board);
                }
                rs.close();
                conn.close();
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        return boards;
    }

    /**
     * Translates the display number a user types into the boards row id that the message methods
     * use. It returns -1 if no board has that number or the query fails.
     */
    public static int getBoardId(int board_nr){
        int id=-1;
        synchronized(mLock) {
            try{
                Class.forName("org.sqlite.JDBC");
                Connection conn= DriverManager.getConnection("jdbc:sqlite:"+ DBFILE);
                PreparedStatement prep=conn.prepareStatement(SELECT_BOARD_ID);
                prep.setInt(1, board_nr);
                ResultSet rs=prep.executeQuery();
                if (rs.next()) id=rs.getInt(1);
                rs.close();
                conn.close();
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        return id;
    }
        /**
         * Pobiera nazwę forum na podstawie identyfikatora.
         *
         * @param board_id identyfikator forum
         * @return nazwa forum
         */


    public static String getBoardName(int board_id){
        // Returns an empty string, not null, when no board has the id or the query fails.
        String name="";
        synchronized(mLock) {
            try{
                Class.forName("org.sqlite.JDBC");
                Connection conn= DriverManager.getConnection("jdbc:sqlite:"+ DBFILE);
                PreparedStatement prep=conn.prepareStatement(SELECT_BOARD_NAME);
                prep.setInt(1, board_id);
                ResultSet rs=prep.executeQuery();
                if (rs.next()) name =rs.getString(1);

                rs.close();
                conn.close();
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        return name;
    }

    /**
     * Pobiera liczbę postów w danym forum.
     *
     * @param board_id identyfikator forum
     * @return liczba postów
     */

    public static int getBoardMessageCount(int board_id){
        // Returns 0 for an empty board, for an unknown id and for a failed query alike.
        int count=0;
        synchronized(mLock) {
            try{
                Class.forName("org.sqlite.JDBC");
                Connection conn= DriverManager.getConnection("jdbc:sqlite:"+ DBFILE);
                PreparedStatement prep=conn.prepareStatement(SELECT_BOARD_MESSAGE_COUNT);
                prep.setInt(1, board_id);
                ResultSet rs=prep.executeQuery();
                if (rs.next()) count =rs.getInt(1);

                rs.close();
                conn.close();
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        return count;
    }

    /**
     * Zapisuje fakt zalogowania się użytkownika.
     *
     * @param user_id identyfikator użytkownika.
     */
    public static void addLog(int user_id){
        synchronized(mLock) {
            try{
                Class.forName("org.sqlite.JDBC");
                Connection conn= DriverManager.getConnection("jdbc:sqlite:"+ DBFILE);
                PreparedStatement prep=conn.prepareStatement(INSERT_LOG);
                prep.setInt(1, user_id);
                // Each call stores the current time as a new row, so repeated logins add repeated
                // entries.
                prep.setDate(2, new Date(new java.util.Date().getTime()));
                prep.execute();
                conn.close();
            }catch(Exception ex){
                logger.error(ex);
            }
        }
    }

    /**
     * Zwraca dziennik ostatnich logowań.
     *
     * @return lista ostatnich 15 logowań
     */
    public static List<LogItem> getLog(){
        List<LogItem> log=new ArrayList<LogItem>();
        synchronized(mLock) {
            try{
                Class.forName("org.sqlite.JDBC");
                Connection conn= DriverManager.getConnection("jdbc:sqlite:"+ DBFILE);
                Statement stat=conn.createStatement();
                ResultSet rs=stat.executeQuery(SELECT_LOG);
                LogItem item;
                while(rs.next()){
                    item=new LogItem();
                    // Fields are filled in query column order: the user name first, then the login
                    // date.
                    item.User=rs.getString(1);
                    item.Date=rs.getDate(2);
                    log.add(item);
                }
                rs.close();
                conn.close();
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        return log;
    }


}
