/*
 * Tracks game processes and their activities, each process kept as one map entry, and answers
 * whether a package has a foreground activity. Each GameProcessData guards its three maps with its
 * own lock; isForegroundPackage locks the outer map while it scans.
 */
package app.runtime

/**
 * Game processes reported through MainProcessProvider.dispatchVAProcessEvent, keyed "pkg-pid".
 */
object ProcessRegistry {
    val processes = HashMap<String, GameProcessData>()

    class GameProcessData(val packageName: String, val pid: Int) {
        val activities = HashMap<Int, String>()
        val startedActivities = HashMap<Int, String>()
        val foregroundActivities = HashMap<Int, String>()

        @Synchronized fun addActivity(hash: Int, name: String) { activities[hash] = name }
        @Synchronized fun removeActivity(hash: Int, name: String) {
            // Removal clears the activity from all three maps, so a destroyed activity never still
            // counts as foreground.
            activities.remove(hash); startedActivities.remove(hash); foregroundActivities.remove(hash)
        }
        @Synchronized fun addForegroundActivity(hash: Int, name: String) { foregroundActivities[hash] = name }
        @Synchronized fun removeForegroundActivity(hash: Int, name: String) { foregroundActivities.remove(hash) }
        @Synchronized fun addForegroundEntry(hash: Int, name: String) { startedActivities[hash] = name }
        @Synchronized fun dropForegroundActivity(hash: Int, name: String) { startedActivities.remove(hash) }
        // True while foregroundActivities holds any entry; the started map is not consulted.
        @Synchronized fun isForeground() = foregroundActivities.isNotEmpty()
    }

    fun isForegroundPackage(packageName: String?): Boolean = synchronized(processes) {
        processes.values.any { it.packageName == packageName && it.isForeground() }
    }
}
