/*
 * Pairs a board name with its count of new messages for one user.
 */
package pl.org.pelvatec.bbs;

class NewMessages {
    public int count;
    public String boardName;
}
