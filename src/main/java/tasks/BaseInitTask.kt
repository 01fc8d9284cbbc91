package tasks

/** Base of the plugin's init-annotation loader. */
abstract class BaseInitTask
