package pl.org.pelvatec.bbs.io;

import net.wimpi.telnetd.io.toolkit.ToolkitException;

/**
 * Thrown when trying to buffer more data than allowed in
 * the corresponding buffer.
 */
public class BufferOverflowException extends ToolkitException {

}
