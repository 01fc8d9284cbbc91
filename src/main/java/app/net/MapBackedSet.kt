/*
 * Implements a mutable set over a LinkedHashMap's keys, so iteration follows first-insertion order
 * and re-adding an element keeps its place. Removal through the iterator or the bulk methods goes
 * through the key view and changes the map directly.
 */
package app.net

class MapBackedSet<E : Any> : MutableSet<E> {
    private val map = LinkedHashMap<E, Boolean>()

    override fun add(element: E): Boolean {
        map.put(element, true)
        return true
    }

    override fun addAll(elements: Collection<E>): Boolean {
        elements.forEach { add(it) }
        return true
    }

    override fun clear() = map.clear()

    override fun contains(element: E): Boolean = map.containsKey(element)

    override fun containsAll(elements: Collection<E>): Boolean =
        elements.all { contains(it) }

    override fun isEmpty(): Boolean = map.isEmpty()

    override val size: Int
        get() = map.size

    override fun iterator(): MutableIterator<E> = map.keys.iterator()

    override fun remove(element: E): Boolean = map.remove(element) != null

    override fun removeAll(elements: Collection<E>): Boolean = map.keys.removeAll(elements)

    override fun retainAll(elements: Collection<E>): Boolean = map.keys.retainAll(elements)
}
