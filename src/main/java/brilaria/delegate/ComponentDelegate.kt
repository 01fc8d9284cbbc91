package brilaria.delegate

/** Built by ComponentFactory; the app calls no member of it. */
class ComponentDelegate
