// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.util;

import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

import com.google.common.util.concurrent.Striped;

/**
 * Serializes work on the documents of one subject (patient) inside this program. The lock is
 * re-entrant, so nested work on the same subject in the same thread does not block.
 */
public final class DocLockHelper {

    private static final Striped<Lock> LOCKS = Striped.lazyWeakLock(1024);

    private DocLockHelper() {
    }

    public static <T> T doWithLock(String key, Supplier<T> action) {
        Lock lock = LOCKS.get(key == null ? "" : key);
        lock.lock();
        try {
            return action.get();
        } finally {
            lock.unlock();
        }
    }
}
