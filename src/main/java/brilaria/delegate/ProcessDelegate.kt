package brilaria.delegate

/** Built by ProcessFactory; the app calls no member of it. */
class ProcessDelegate
