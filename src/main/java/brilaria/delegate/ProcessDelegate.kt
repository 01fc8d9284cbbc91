/*
 * Declares an empty class that has no members and no behaviour.
 */
package brilaria.delegate

class ProcessDelegate
