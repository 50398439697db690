/*
 * Collects a multi-line message one typed line at a time and keeps the lines in a list; typed
 * lines that start with a slash are treated as commands. run loops on an Editline until /save or
 * /abt. setValue preloads lines before run, and getValue joins them afterwards with CRLF. An /ed
 * command loads a line into the Editline and marks its index, so the next entered line replaces it
 * in place.
 */
package pl.org.pelvatec.bbs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.org.pelvatec.bbs.io.Editline;
import pl.org.pelvatec.bbs.io.MyIO;

public class Editor {
    
    private MyIO mIO;
    private List<String> mLines = new ArrayList<>();
    
    private static final String EDITOR_HELP = "\r\nEditor commands:\r\n" +
                                              "/save - Save message\r\n" +
                                              "/abt  - Abort message\r\n" +
                                              "/list - Show message\r\n" +
                                              "/ed # - Edit line\r\n" +
                                              "/del # - Delete Line\r\n";
    
    public Editor(MyIO io) {
        mIO = io;
    }
    
    public void run() throws IOException {
        mIO.println("Type your message. Type /? to get help\r\n");
        Editline e = new Editline(mIO.getBasicIO());
        // Index of the line to replace after /ed, or -1 while typed lines are appended.
        int idx = -1;
        while (true) {
            e.run();
            mIO.println();

            if (e.getValue().equals("/save")) {
                return;
            }
            
            // Clearing makes getValue return an empty string, which callers take as a cancel.
            if (e.getValue().equals("/abt")) {
                mLines.clear();
                return;
            }
            
            if (e.getValue().equals("/list")) {
                list_lines();
            }
            else if (e.getValue().equals("/?")) {
                mIO.println(EDITOR_HELP);
            }
            else if (e.getValue().startsWith("/del")) 
            {
                String[] tmp = e.getValue().split(" ");
                try {
                    // Numbers are 1-based, so "/del 2" removes index 1. A missing or bad number is
                    // ignored. Either way a pending /ed is cancelled, as its index may have moved.
                    int didx = Integer.parseInt(tmp[1]) - 1;
                    mLines.remove(didx);
                    idx = -1;
                } catch (Exception ex) {
                    idx = -1;
                }
            }
            else if (e.getValue().startsWith("/ed")) 
            {
                // For example, "/ed 2" loads index 1 into the editline, and continue skips clear
                // so the user edits that text. A missing, bad or out-of-range number resets to
                // appending.
                String[] tmp = e.getValue().split(" ");
                try {
                    idx = Integer.parseInt(tmp[1]) - 1;
                    e.setValue(mLines.get(idx));
                    continue;
                } catch (Exception ex) {
                    idx = -1;
                }
            }
            else if (idx != -1) {
                mLines.remove(idx);
                mLines.add(idx, e.getValue());
                idx = -1;
            }
            else {
                mLines.add(e.getValue());
            }
            e.clear();
        }
    }
    
    /**
     * Splits on CRLF and appends to any existing lines rather than replacing them.
     */
    public void setValue(String value) {
        String [] tmp = value.split("\r\n");
        mLines.addAll(Arrays.asList(tmp));
    }    
    
    /**
     * Joins with CRLF between lines and none at the end; with no lines the result is an empty
     * string.
     */
    public String getValue() {
        StringBuilder sb = new StringBuilder("");
        for (int i=0;i<mLines.size();i++) {
            sb.append(mLines.get(i));
            if (i < mLines.size() - 1)
                sb.append("\r\n");
        }
        return sb.toString();
    }
    
    /**
     * Numbers lines from 1, matching the arguments of /ed and /del.
     */
    private void list_lines() throws IOException {
        mIO.println();
        
        if (mLines.isEmpty()) {
            mIO.println("Message is empty\r\n");
            return;
        }
        
        int no = 1;
        for (String line : mLines) {
            mIO.println(no++ + " " + line);
        }
        
        mIO.println();
    }
    
}
