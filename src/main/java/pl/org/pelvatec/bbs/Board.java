/*
 * Holds one board's id, listed number, name and message count.
 */
package pl.org.pelvatec.bbs;

class Board {
    public int id;
    public int nr;
    public String name;
    public int messages;
}
