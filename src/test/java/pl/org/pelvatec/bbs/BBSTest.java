package pl.org.pelvatec.bbs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the BBS does over telnet. Loader starts the real daemon in a scratch working directory
 * (set for the tests in pom.xml) with the repository's telnetd.properties and motd, and a plain
 * socket client types keys and waits for text.
 */
public class BBSTest {

    private static int port;
    private final List<Client> clients = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        Path root = Paths.get(System.getProperty("basedir"));
        for (String name : new String[] {"telnetd.properties", "motd"})
            Files.copy(root.resolve(name), Paths.get(name), StandardCopyOption.REPLACE_EXISTING);
        Loader.main(new String[0]);
        Properties props = new Properties();
        try (InputStream in = new FileInputStream("telnetd.properties")) {
            props.load(in);
        }
        port = Integer.parseInt(props.getProperty("std.port"));
    }

    /**
     * Each test starts from the database a fresh start makes.
     */
    @Before
    public void freshDatabase() throws Exception {
        Files.deleteIfExists(Paths.get("bbs.db"));
        Database.initDatabase();
    }

    @After
    public void closeClients() throws IOException {
        for (Client c : clients)
            c.close();
    }

    @Test
    public void freshStartHasSysopAndMainBoard() throws Exception {
        login("SYSOP", "sysop").key("l", "1 MAIN (0)");
    }

    @Test
    public void bannerComesBeforeLogin() throws Exception {
        String banner = new Client().banner;
        for (String line : Files.readAllLines(Paths.get("motd")))
            assertTrue(line, banner.contains(line));
    }

    @Test
    public void wrongPasswordIsRefusedAndFiveFailuresClose() throws Exception {
        Client c = new Client().type("SYSOP\nwrong\n");
        c.upTo("Invalid login or password.");
        c.type("a\nb\nc\nd\ne\nf\ng\nh\n").upTo("Access denied");
        assertTrue(c.closed());
    }

    @Test
    public void guestHasNoAddCommand() throws Exception {
        Client c = new Client().type("guest\n");
        assertFalse(c.upTo("X  - Logoff").contains("A  - Add new message"));
        assertFalse(c.type("a").key("l", "1 MAIN (0)").contains("Type your message"));
    }

    @Test
    public void registerAsksAgainForTakenNameAndMismatchedPasswords() throws Exception {
        Client c = new Client().type("new\nsysop\nalice\npw\nother\npw\npw\n");
        c.upTo("This name is already in use. Select another.");
        c.upTo("Passwords do not match.");
        c.upTo("Main menu");
        c.close();
        login("Alice", "pw");
    }

    @Test
    public void lineInputDropsWhatPassesItsWidth() throws Exception {
        // 80 columns less "Select login: " and a spare column leave room for 65 characters.
        String name = "B".repeat(65);
        Client c = new Client().type("new\n" + name + "C\npw\npw\n");
        c.upTo("\u0007");
        c.upTo("Main menu");
        login(name, "pw");
    }

    @Test
    public void editorBuildsMessage() throws Exception {
        Client c = login("SYSOP", "sysop");
        // A /del typed over a pending /ed cancels it, so "end" is appended.
        c.type("aone\ntwo\nthree\n/list\n/ed 2\n\b\b\bTWO\n/del 3\n/ed 2\n\b\b\b/del 1\nend\n/?\n/save\n");
        c.upTo("1 one\r\n2 two\r\n3 three");
        c.upTo("Editor commands:");
        c.upTo("Your message has been saved.");
        String shown = c.key("s", "MAIN#1/1: ");
        assertTrue(shown, shown.contains("Message #1 from SYSOP") && shown.contains("\r\nTWO\r\nend\r\n"));
        assertFalse(shown.contains("one") || shown.contains("three"));
        c.type("ajunk\n/abt\n").key("l", "1 MAIN (1)");
    }

    @Test
    public void readingMovesThroughMessages() throws Exception {
        Client c = login("SYSOP", "sysop");
        post(c, "m1");
        post(c, "m2");
        post(c, "m3");
        assertTrue(c.key("{", "MAIN#1/3: ").contains("m1"));
        assertTrue(c.key("]", "MAIN#2/3: ").contains("m2"));
        assertTrue(c.key("}", "MAIN#3/3: ").contains("m3"));
        assertTrue(c.key("]", "MAIN#3/3: ").contains("No more messages."));
        assertTrue(c.key("[", "MAIN#2/3: ").contains("m2"));
        c.key("{", "MAIN#1/3: ");
        assertTrue(c.key("[", "MAIN#1/3: ").contains("No more messages."));
    }

    @Test
    public void onlyOwnMessagesAreEditedButSysopEditsAny() throws Exception {
        Client alice = register("alice");
        post(alice, "mine");
        alice.key("e", "help");
        alice.type("/del 1\nnew body\n/save\n").upTo("saved.");
        String shown = alice.key("s", "MAIN#1/1: ");
        assertTrue(shown.contains("new body") && !shown.contains("mine"));
        Client sysop = login("SYSOP", "sysop");
        post(sysop, "sys");
        alice.key("}", "MAIN#2/2: ");
        assertTrue(alice.key("e", ": ").contains("You can only edit your messages"));
        sysop.key("{", "MAIN#1/2: ");
        sysop.key("e", "help");
        sysop.type("/del 1\nby sysop\n/save\n").upTo("saved.");
        assertTrue(sysop.key("s", "MAIN#1/2: ").contains("by sysop"));
    }

    @Test
    public void onlyOwnMessagesAreDeletedAfterYes() throws Exception {
        Client alice = register("alice");
        post(alice, "mine");
        post(login("SYSOP", "sysop"), "sys");
        alice.key("}", "MAIN#2/2: ");
        assertTrue(alice.key("d", ": ").contains("You can only delete your messages"));
        alice.key("{", "MAIN#1/2: ");
        alice.key("d", "'yes': ");
        alice.type("no\n").upTo("MAIN#1/2: ");
        alice.key("d", "'yes': ");
        alice.type("yes\n").upTo("MAIN#1/1: ");
        assertTrue(alice.key("s", "MAIN#1/1: ").contains("sys"));
    }

    @Test
    public void passwordChangeNeedsTwoEqualEntries() throws Exception {
        Client c = register("alice");
        c.key("p", ": ");
        c.type("\n").upTo("Cancelled.");
        c.key("p", ": ");
        c.type("a\nb\n").upTo("Passwords do not match");
        c.key("p", ": ");
        c.type("new\nnew\n").upTo("Password changed");
        login("alice", "new");
    }

    @Test
    public void whoIsOnShowsCallersAndConnectedUsers() throws Exception {
        login("SYSOP", "sysop");
        String out = register("alice").key("u", "MAIN: ");
        String callers = out.substring(0, out.indexOf("Connected users:"));
        String connected = out.substring(out.indexOf("Connected users:"));
        assertTrue(out, out.contains("Last 15 callers:") && callers.contains("SYSOP") && callers.contains("ALICE"));
        assertTrue(out, connected.contains("SYSOP") && connected.contains("ALICE"));
    }

    @Test
    public void newMessagesByOthersAreToldOnce() throws Exception {
        Client alice = register("alice");
        post(login("SYSOP", "sysop"), "hello");
        assertTrue(alice.key("h", "MAIN: ").contains("1 new messages in MAIN"));
        assertFalse(alice.key("h", "MAIN: ").contains("new messages"));
    }

    @Test
    public void sysopAddsBoardsAndDigitsSwitch() throws Exception {
        Client c = login("SYSOP", "sysop").type(";b");
        c.upTo("Enter name for new board: ");
        c.type("main\n").upTo("There is already board by this name. Choose another one.");
        c.type("games\n").upTo("2 GAMES (0)");
        c.key("2", "GAMES: ");
        assertTrue(c.key("7", "GAMES: ").contains("Invalid board number."));
        Client alice = register("alice").type(";b");
        assertFalse(alice.key("l", "2 GAMES (0)").contains("Enter name"));
    }

    @Test
    public void logoffClosesAndLeavesConnectedList() throws Exception {
        Client carol = register("carol");
        Client sysop = login("SYSOP", "sysop");
        assertTrue(carol.type("x").closed());
        String out = sysop.key("u", "MAIN: ");
        assertFalse(out, out.substring(out.indexOf("Connected users:")).contains("CAROL"));
    }

    @Test
    public void longMessageWaitsForEnter() throws Exception {
        Client c = login("SYSOP", "sysop");
        post(c, "line\n".repeat(29) + "last");
        String page = c.key("s", "Press enter to continue...");
        assertFalse(page.contains("last"));
        c.type("\n").upTo("last");
    }

    private Client login(String name, String password) throws IOException {
        Client c = new Client().type(name + "\n" + password + "\n");
        c.upTo("X  - Logoff");
        return c;
    }

    private Client register(String name) throws IOException {
        Client c = new Client().type("new\n" + name + "\npw\npw\n");
        c.upTo("X  - Logoff");
        return c;
    }

    private void post(Client c, String body) throws IOException {
        c.key("a", "help");
        c.type(body + "\n/save\n").upTo("Your message has been saved.");
    }

    /**
     * A telnet client that answers no option: negotiation bytes are skipped.
     */
    private class Client {
        private final Socket mSocket;
        private final InputStream mIn;
        private final StringBuilder mText = new StringBuilder();
        final String banner;

        Client() throws IOException {
            mSocket = new Socket("localhost", port);
            mSocket.setSoTimeout(10000);
            mIn = mSocket.getInputStream();
            clients.add(this);
            banner = upTo("Login: ");
        }

        Client type(String keys) throws IOException {
            mSocket.getOutputStream().write(keys.replace("\n", "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            return this;
        }

        /**
         * Types a menu key, skips to its echo and returns what follows up to the text expected.
         */
        String key(String k, String expected) throws IOException {
            type(k).upTo(k.toUpperCase() + "\r\n");
            return upTo(expected);
        }

        /**
         * Reads until the text appears and returns what came before it; both are consumed.
         */
        String upTo(String expected) throws IOException {
            int at;
            while ((at = mText.indexOf(expected)) < 0) {
                int b = read();
                if (b < 0)
                    throw new AssertionError("Closed before \"" + expected + "\" in:\n" + mText);
                mText.append((char) b);
            }
            String before = mText.substring(0, at);
            mText.delete(0, at + expected.length());
            return before;
        }

        boolean closed() throws IOException {
            while (read() >= 0);
            return true;
        }

        void close() throws IOException {
            mSocket.close();
        }

        /**
         * Returns the next byte of text, skipping telnet commands and terminal escape sequences.
         */
        private int read() throws IOException {
            try {
                int b = mIn.read();
                while (b == 255 || b == 27) {
                    int command = mIn.read();
                    if (b == 27)
                        while (command >= 0 && !Character.isLetter(command))
                            command = mIn.read();
                    else if (command == 250)
                        while (mIn.read() != 240);
                    else if (command > 250)
                        mIn.read();
                    b = mIn.read();
                }
                return b;
            } catch (SocketTimeoutException e) {
                throw new AssertionError("Waited in vain after:\n" + mText);
            }
        }
    }
}
