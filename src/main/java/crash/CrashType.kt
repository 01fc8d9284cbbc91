package crash

/** Where a crash happened and whether in Java or native code; value is what the report carries. */
enum class CrashType(val value: String) {
    ROOT_JAVA("root_java"), ROOT_NATIVE("root_native"),
    BRIDGE_JAVA("bridge_java"), BRIDGE_NATIVE("bridge_native"),
    GAME_JAVA("game_java"), GAME_NATIVE("game_native"),
    INIT_JAVA("init_java"), INIT_NATIVE("init_native"),
    MAIN("main"), OTHER("other"),
}
