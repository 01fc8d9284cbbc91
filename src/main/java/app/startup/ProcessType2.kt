/*
 * Names a process type by its desc string. equals and hashCode use only desc, so two instances
 * with equal desc count as one HashSet member even when their children differ.
 */
package app.startup

import java.util.HashSet

class ProcessType2(val desc: String) {

    val children: HashSet<ProcessType2> = HashSet()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProcessType2) return false
        if (desc != other.desc) return false
        return true
    }

    override fun hashCode(): Int {
        return this.desc.hashCode()
    }


    override fun toString(): String {
        return desc
    }
}
