/*
 * CreationExtras whose map starts as a copy of another instance's entries.
 */
package viewmodelfactory

class MutableCreationExtras : CreationExtras {
    constructor(flags: Int) : this(CreationExtras.Empty)

    constructor(initialExtras: CreationExtras) : super() {
        map.putAll(initialExtras.map)
    }
}
