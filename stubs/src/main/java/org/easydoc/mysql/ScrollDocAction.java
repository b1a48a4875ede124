// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.mysql;

/**
 * Progress and cancellation of a long run over a project's documents. The progress value is the
 * number of documents done; -1 marks a cancelled run.
 */
public interface ScrollDocAction {

    int CANCELED = -1;

    void start();

    /**
     * Records that done documents (of total, when known) are finished.
     */
    void resetCursor(int done, long total);

    boolean canceled();

    void cancel();

    void close();
}
