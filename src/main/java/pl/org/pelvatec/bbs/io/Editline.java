package pl.org.pelvatec.bbs.io;

import java.io.IOException;

import net.wimpi.telnetd.io.BasicTerminalIO;

/**
 * One-line input field. Typed characters are echoed and the buffer holds at most width
 * characters.
 */
public class Editline {
	private BasicTerminalIO mIO;
	private int mWidth;
	private StringBuilder mBuffer = new StringBuilder();

	/**
	 * A field as wide as the terminal.
	 */
	public Editline(BasicTerminalIO io) {
		this(io, io.getColumns());
	}

	public Editline(BasicTerminalIO io, int width) {
		mIO = io;
		mWidth = width;
	}

	/**
	 * Reads keys until ENTER. A character past the width rings the bell and is dropped.
	 */
	public void run() throws IOException {
		int in;

		while (true) {
			in = mIO.read();
			switch (in) {
			case BasicTerminalIO.ENTER:
				return;
			case BasicTerminalIO.DELETE:
			case BasicTerminalIO.BACKSPACE:
				if (mBuffer.length() > 0) {
					mBuffer.deleteCharAt(mBuffer.length() - 1);
					mIO.moveLeft(1);
					mIO.eraseToEndOfLine();
				} else
					mIO.bell();
				break;
			case BasicTerminalIO.UP:
			case BasicTerminalIO.DOWN:
			case BasicTerminalIO.RIGHT:
			case BasicTerminalIO.LEFT:
			case BasicTerminalIO.TABULATOR:
				mIO.bell();
				break;
			default:
				try {
					append((char) in);
				} catch (BufferOverflowException e) {
					mIO.bell();
				}
			}
		}
	}

	private void append(char c) throws BufferOverflowException, IOException {
		if (mBuffer.length() >= mWidth)
			throw new BufferOverflowException();
		mBuffer.append(c);
		mIO.write(c);
	}

	public String getValue() {
		return mBuffer.toString();
	}

	/**
	 * Replaces the buffer and writes the new text at the cursor, so it can be edited.
	 */
	public void setValue(String value) throws BufferOverflowException, IOException {
		mBuffer.setLength(0);
		for (char c : value.toCharArray())
			append(c);
	}

	/**
	 * Empties the buffer; the screen is left as it is.
	 */
	public void clear() {
		mBuffer.setLength(0);
	}
}
