package brilaria.delegate

/** Built by SandboxFactory; the app calls no member of it. */
class SandboxDelegate
