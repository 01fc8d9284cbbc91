package app.di

import android.app.ActivityManager
import android.util.Log
import com.meta.box.assist.data.local.db.AppDatabase
import executor.TaskExecutors
import java.util.BitSet
import java.util.TreeMap
import org.koin.core.parameter.ParametersHolder
import persistence.AutoClosingOpenHelper
import persistence.ConfigurableOpenHelper
import persistence.Database
import persistence.DatabaseConfiguration
import persistence.MultiInstanceInvalidationClient
import persistence.TransactionExecutor
import org.koin.android.ext.koin.androidContext
import org.koin.core.scope.Scope
import sqlite.OpenHelperFactory

object DatabaseDefinition : Function2<Scope, ParametersHolder, AppDatabase> {
    override fun invoke(scope: Scope, params: ParametersHolder): AppDatabase {
        val context = scope.androidContext()
        val databaseName = "assist.database"
        require(!databaseName.isBlank()) {
            "Cannot build a database with null or empty name. If you are trying to create an in memory database, use Room.inMemoryDatabaseBuilder"
        }
        val callbacks = ArrayList<Any>()
        val typeConverters = ArrayList<Any>()
        val autoMigrationSpecs = ArrayList<Any>()
        val migrationContainer = Database.MigrationContainer()
        val migrationsNotRequiredFrom = LinkedHashSet<Int>()
        val executor = TaskExecutors.ioExecutor
        val factory = OpenHelperFactory()
        // If the activity service is missing, the cast gives null and truncate mode is chosen
        // below.
        val activityManager = context.getSystemService("activity") as? ActivityManager
        // Write-ahead logging (3) unless the device is low on RAM, truncate (2) otherwise
        val journalMode = if (activityManager != null && !activityManager.isLowRamDevice) 3 else 2
        val configuration = DatabaseConfiguration(context, databaseName, factory, migrationContainer, callbacks,
                journalMode, executor, executor, true, true, migrationsNotRequiredFrom, typeConverters,
                autoMigrationSpecs)

        // Load the generated "<Name>_Impl" class next to the database class
        val fullPackage = AppDatabase::class.java.getPackage()!!.name
        var canonicalName = AppDatabase::class.java.canonicalName!!
        // Strips the package and its dot: package "a.b" with class "a.b.Outer.Db" leaves
        // "Outer.Db", which becomes "Outer_Db_Impl".
        if (fullPackage.isNotEmpty()) {
            canonicalName = canonicalName.substring(fullPackage.length + 1)
        }
        val implName = canonicalName.replace('.', '_') + "_Impl"
        val generatedInstance: Any = try {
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
        database.internalOpenHelper = database.createOpenHelper(configuration)

        // Match every required auto migration spec with a provided one
        val requiredAutoMigrationSpecs = database.requiredAutoMigrationSpecs()
        val usedSpecs = BitSet()
        val autoMigrationSpecMap = database.autoMigrationSpecs
        val providedSpecs = configuration.autoMigrationSpecs
        for (spec in requiredAutoMigrationSpecs) {
            var foundIndex = -1
            // Providers are searched from the end, so when several match, the last one provided
            // wins.
            for (providedIndex in providedSpecs.indices.reversed()) {
                if (spec.isAssignableFrom(providedSpecs[providedIndex].javaClass)) {
                    usedSpecs.set(providedIndex)
                    foundIndex = providedIndex
                    break
                }
            }
            // A required spec with no matching provided instance fails the build here.
            require(foundIndex >= 0) {
                "A required auto migration spec (${spec.canonicalName}) is missing in the database configuration."
            }
            autoMigrationSpecMap[spec] = providedSpecs[foundIndex]
        }
        // Every provided spec must have matched a required one; extras are rejected.
        for (providedIndex in providedSpecs.indices.reversed()) {
            require(usedSpecs.get(providedIndex)) {
                "Unexpected auto migration specs found. Annotate AutoMigrationSpec implementation with @ProvidedAutoMigrationSpec annotation or remove this spec from the builder."
            }
        }

        for (autoMigration in database.autoMigrations(autoMigrationSpecMap)) {
            val migrations = configuration.migrationContainer.migrations
            val containsKey = if (migrations.containsKey(0)) {
                (migrations[0] ?: emptyMap()).containsKey(0)
            } else {
                false
            }
            if (!containsKey) {
                val targetMap = migrations.getOrPut(0) { TreeMap() }
                if (targetMap.containsKey(0)) {
                    Log.w("ROOM", "Overriding migration ${targetMap[0]} with $autoMigration")
                }
                targetMap[0] = autoMigration
            }
        }

        val configurableOpenHelper =
                Database.unwrapOpenHelper(ConfigurableOpenHelper::class.java, database.openHelper())
        // The configuration is handed over only if the helper wraps a configurable one.
        if (configurableOpenHelper != null) {
            configurableOpenHelper.databaseConfiguration = configuration
        }
        val autoClosingOpenHelper =
                Database.unwrapOpenHelper(AutoClosingOpenHelper::class.java, database.openHelper())
        val invalidationTracker = database.invalidationTracker
        if (autoClosingOpenHelper != null) {
            // An auto-closing helper comes without an auto closer here
            throw NullPointerException("autoCloser")
        }
        // Write-ahead logging on the helper follows the journal mode chosen above; only mode 3
        // enables it.
        val writeAheadLoggingEnabled = configuration.journalMode == 3
        database.openHelper().setWriteAheadLoggingEnabled(writeAheadLoggingEnabled)
        database.callbacks = configuration.callbacks
        database.internalQueryExecutor = configuration.queryExecutor
        // Queries and transactions both run on the I/O executor; transactions go through a
        // wrapper.
        database.internalTransactionExecutor = TransactionExecutor(configuration.transactionExecutor)
        database.allowMainThreadQueries = configuration.allowMainThreadQueries
        val serviceIntent = configuration.multiInstanceInvalidationServiceIntent
        // Multi-instance invalidation is set up only when a service intent is configured, and it
        // then requires a name.
        if (serviceIntent != null) {
            val name = requireNotNull(configuration.name)
            MultiInstanceInvalidationClient(configuration.context, name, serviceIntent, invalidationTracker,
                    invalidationTracker.database.internalQueryExecutor)
        }

        // Match every required type converter with a provided one
        val requiredTypeConverters = database.requiredTypeConverters()
        val usedConverters = BitSet()
        val providedConverters = configuration.typeConverters
        for ((daoClass, converterClasses) in requiredTypeConverters) {
            for (converterClass in converterClasses) {
                var foundIndex = -1
                // As with specs, the last matching provided converter wins.
                for (providedIndex in providedConverters.indices.reversed()) {
                    if (converterClass.isAssignableFrom(providedConverters[providedIndex].javaClass)) {
                        usedConverters.set(providedIndex)
                        foundIndex = providedIndex
                        break
                    }
                }
                require(foundIndex >= 0) {
                    "A required type converter ($converterClass) for ${daoClass.canonicalName} is missing in the database configuration."
                }
                database.typeConverters[converterClass] = providedConverters[foundIndex]
            }
        }
        // Any provided converter that no DAO required is rejected.
        for (providedIndex in providedConverters.indices.reversed()) {
            if (!usedConverters.get(providedIndex)) {
                throw IllegalArgumentException("Unexpected type converter ${providedConverters[providedIndex]}. Annotate TypeConverter class with @ProvidedTypeConverter annotation or remove this converter from the builder.")
            }
        }
        return database as AppDatabase
    }
}
