/*
 * Wraps one telnet terminal with line-oriented helpers: paged printing, reading an edited line, a
 * single character, or a password whose keystrokes this class never writes back. Every method
 * reads from and writes to that single wrapped terminal.
 */
package pl.org.pelvatec.bbs.io;

import java.io.IOException;

import net.wimpi.telnetd.io.BasicTerminalIO;

public class MyIO {
	private BasicTerminalIO mIO;

	public MyIO(BasicTerminalIO io) {
		mIO = io;
	}
	
	public BasicTerminalIO getBasicIO() {
		return mIO;
	}
	
	public void print(String msg) throws IOException {
		mIO.write(msg);
	}
	/**
	 * Print line automatically adding page break after
	 * a whole page was printed. If more is in line you
	 * have to hit enter to see it.
	 */
	public void println(String msg) throws IOException {
		int j = 0;

		for (char c : msg.toCharArray()) {
			mIO.write(c);
			if (c == '\n')
				j++;
			
			// Pauses once newlines reach rows minus 4; on a 24-row terminal that is after every 20
			// lines.
			if (j == mIO.getRows() - 4) {
				j = 0;
				println();
				print("Press enter to continue...");
				// Discards every key until a read returns '\n'.
				do {
					c = (char) mIO.read();
				} while (c != '\n');
				mIO.eraseToBeginOfLine();
				mIO.moveUp(2);
				mIO.write('\r');
			}
		}
		mIO.write("\r\n");
	}

	public void println() throws IOException {
		mIO.write("\r\n");
	}

	public String inputline(String prompt) throws IOException {
		mIO.write(prompt + ": ");
		
		// The width leaves room for the prompt, ": " and one more column; on 80 columns with
		// prompt "Name" the editor gets 73.
		Editline e = new Editline(mIO,mIO.getColumns() - 3 - prompt.length());
		
		e.run();
		String line = e.getValue();
		
		mIO.write("\r\n");

		return line;
	}
	
	public char inputchar() throws IOException {
		return (char) mIO.read();
	}

	public String inputpassword(String prompt) throws IOException {
		mIO.write(prompt + ": ");
		StringBuilder sb = new StringBuilder();
		int in;

		while (true) {
			in = mIO.read();
			switch (in) {
			case BasicTerminalIO.ENTER:
				mIO.write("\r\n");
				return sb.toString();
			case BasicTerminalIO.DELETE:
				if (sb.length() > 0)
					sb.deleteCharAt(sb.length()-1);
				else
					mIO.bell();
				break;
			case BasicTerminalIO.BACKSPACE:
				if (sb.length() > 0)
					sb.deleteCharAt(sb.length()-1);
				else
					mIO.bell();
				break;
			case BasicTerminalIO.UP:
			case BasicTerminalIO.DOWN:
			case BasicTerminalIO.RIGHT:
			case BasicTerminalIO.LEFT:
			case BasicTerminalIO.TABULATOR:
				mIO.bell();
				break;
			// Every code not matched above is appended as a character.
			default:
				sb.append((char)in);
			}

		}
	}
}
