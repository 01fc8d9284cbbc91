/*
 * Declares an empty class; it holds no members or behaviour.
 */
package brilaria.delegate

class ServiceDelegate
