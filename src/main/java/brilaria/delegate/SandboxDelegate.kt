/*
 * Declares an empty class, with no members or behaviour here.
 */
package brilaria.delegate

class SandboxDelegate
