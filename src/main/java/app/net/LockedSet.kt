/*
 * Wraps a mutable set with a ReentrantLock, so copying, replacing, comparing, hashing and printing
 * each hold the lock while they touch the set. Code that reads the internal set directly has to
 * take lock itself for the same guarantee.
 */
package app.net

import java.util.concurrent.locks.ReentrantLock

class LockedSet<E>(internal val set: MutableSet<E> = mutableSetOf()) {

    internal val lock = ReentrantLock()

    fun copy(): LockedSet<E> {
        lock.lock()
        try {
            return LockedSet(set.toMutableSet())
        } finally {
            lock.unlock()
        }
    }

    /**
     * Clears and refills under one lock hold, so no locked reader sees the set half replaced.
     */
    fun replaceAll(keys: LinkedHashSet<E>) {
        lock.lock()
        try {
            set.clear()
            set.addAll(keys)
        } finally {
            lock.unlock()
        }
    }

    /**
     * Copies the other set under its own lock first, so this method never holds two locks at once.
     * A plain Set is compared directly against the contents.
     */
    override fun equals(other: Any?): Boolean {
        // Snapshot the other set under its own lock before taking this one.
        val snapshot = (other as? LockedSet<*>)?.copy()
        return lock.run {
            lock()
            try {
                when (other) {
                    is LockedSet<*> -> snapshot?.set == set
                    is Set<*> -> other == set
                    else -> false
                }
            } finally {
                unlock()
            }
        }
    }

    override fun hashCode(): Int {
        lock.lock()
        try {
            return set.hashCode()
        } finally {
            lock.unlock()
        }
    }

    override fun toString(): String {
        lock.lock()
        try {
            return set.toString()
        } finally {
            lock.unlock()
        }
    }


}
