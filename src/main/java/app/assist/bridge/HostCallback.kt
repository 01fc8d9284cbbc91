/*
 * Declares an empty HostCallback type with no members.
 */
package app.assist.bridge

class HostCallback
