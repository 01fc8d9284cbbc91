package brilaria.delegate

/** Built by ServiceFactory; the app calls no member of it. */
class ServiceDelegate
