/*
 * Builds the Room AppDatabase by hand, doing the work of a Room database builder. It assembles a
 * DatabaseConfiguration for the file assist.database, loads the generated implementation class by
 * reflection and initialises it with that configuration. The instance can be used only after init
 * has run, so the cast and return come last. It is registered as a singleton in
 * DatabaseModuleHolder, so this runs once.
 */
package app.di

import android.app.ActivityManager
import android.util.Log
import com.meta.box.assist.data.local.db.AppDatabase
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.room.DatabaseConfiguration
import androidx.room.RoomDatabase as Database
import androidx.room.migration.AutoMigrationSpec
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory as OpenHelperFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.android.ext.koin.androidContext
import org.koin.core.scope.Scope

object DatabaseDefinition : Function2<Scope, ParametersHolder, AppDatabase> {
    override fun invoke(scope: Scope, params: ParametersHolder): AppDatabase {
        val context = scope.androidContext()
        val databaseName = "assist.database"
        require(!databaseName.isBlank()) {
            "Cannot build a database with null or empty name. If you are trying to create an in memory database, use Room.inMemoryDatabaseBuilder"
        }
        // No callbacks, type converters, auto-migration specs or migrations are added here; these
        // collections go into the configuration empty.
        val callbacks = ArrayList<Database.Callback>()
        val typeConverters = ArrayList<Any>()
        val autoMigrationSpecs = ArrayList<AutoMigrationSpec>()
        val migrationContainer = Database.MigrationContainer()
        val migrationsNotRequiredFrom = LinkedHashSet<Int>()
        // The same IO-thread executor is passed for both executor arguments of the configuration.
        val executor = ArchTaskExecutor.getIOThreadExecutor()
        val factory = OpenHelperFactory()
        // The cast is safe, so if the service is unavailable the manager is null and the journal
        // mode below falls back to TRUNCATE.
        val activityManager = context.getSystemService("activity") as? ActivityManager
        // Write-ahead logging (3) unless the device is low on RAM, truncate (2) otherwise
        val journalMode = if (activityManager != null && !activityManager.isLowRamDevice) Database.JournalMode.WRITE_AHEAD_LOGGING else Database.JournalMode.TRUNCATE
        val configuration = DatabaseConfiguration(context, databaseName, factory, migrationContainer, callbacks,
                false, journalMode, executor, executor, false, true, true, migrationsNotRequiredFrom, null, null, null,
                null, typeConverters, autoMigrationSpecs)

        // Load the generated "<Name>_Impl" class next to the database class
        val fullPackage = AppDatabase::class.java.getPackage()!!.name
        var canonicalName = AppDatabase::class.java.canonicalName!!
        // Strip the package and its dot: com.meta.box.assist.data.local.db.AppDatabase becomes
        // AppDatabase; a nested Outer.Inner would keep its dot here and become Outer_Inner_Impl
        // below.
        if (fullPackage.isNotEmpty()) {
            canonicalName = canonicalName.substring(fullPackage.length + 1)
        }
        val implName = canonicalName.replace('.', '_') + "_Impl"
        val generatedInstance: Any = try {
            // With the package added back, this loads
            // com.meta.box.assist.data.local.db.AppDatabase_Impl through the database class's
            // loader and calls its no-argument constructor.
            val fullClassName = if (fullPackage.isEmpty()) implName else "$fullPackage.$implName"
            Class.forName(fullClassName, true, AppDatabase::class.java.classLoader).newInstance()
        } catch (e: ClassNotFoundException) {
            throw RuntimeException(
                    "Cannot find implementation for ${AppDatabase::class.java.canonicalName}. $implName does not exist")
        } catch (e: IllegalAccessException) {
            throw RuntimeException("Cannot access the constructor ${AppDatabase::class.java}.canonicalName")
        } catch (e: InstantiationException) {
            throw RuntimeException("Failed to create an instance of ${AppDatabase::class.java}.canonicalName")
        }
        val database = generatedInstance as Database
        // Room's own init does the rest: the open helper, auto migration specs and migrations,
        // write-ahead logging for the journal mode above, the executors and the type converters.
        database.init(configuration)
        return database as AppDatabase
    }
}
