/*
 * Defines the app's Room database over nine entity tables and hands out its DAOs through one
 * lazily built instance shared by the whole process. On its first call, getDatabase opens the file
 * named MyToDos. If that file does not exist yet, Room copies it from the bundled asset. Older
 * files are upgraded through the registered migrations. Callers must go through getDatabase
 * instead of building the class, because Room generates the concrete subclass and the companion
 * caches the single instance that every later call returns.
 */
package contractor.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import contractor.data.model.*
import unnamed.CargoDao
import unnamed.CityDao
import unnamed.ProfileDao
import unnamed.StateDao
import unnamed.UnitDao
import unnamed.VehicleDao

/**
 * Versions 5 and 6 migrate to 7; a version 4 database, which no migration starts from, is replaced
 * by the shipped asset (a full destructive fallback would replace every older database, since Room
 * copies the asset again instead of migrating). Changing entities without raising the version
 * makes Room throw on open.
 */
@Database(
    entities = [City::class, State::class, LoadUnit::class, VehicleType::class, Goods::class, TrailerType::class, Profile::class, Cargo::class, IranCities::class],
    version = 7
)


abstract class AppDatabase : RoomDatabase() {
    /**
     * Room generates the bodies of these abstract getters, and each returns a DAO whose queries
     * run against this database instance.
     */
    abstract fun getCargoDao(): CargoDao
    abstract fun getCityDao(): CityDao
    abstract fun getVehicleDao(): VehicleDao
    abstract fun getStateDao(): StateDao
    abstract fun getProfileDao():ProfileDao
    abstract fun getUnitDao(): UnitDao


    companion object {
        /**
         * Volatile makes a write to instance by one thread visible to others, so the unlocked
         * first check in getDatabase never reads a stale null after another thread has finished
         * building.
         */
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Creates six lookup tables in one step. After a migration Room compares each table
         * against its entity, so REAL must match a Double field, INTEGER an Int, and TEXT NOT NULL
         * a non-null String, or opening the database throws.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE `cities` (`id` INTEGER NOT NULL, `city_xid` REAL NOT NULL, `city_name` TEXT NOT NULL, `tax_id` REAL NOT NULL, `tax_ostan` REAL NOT NULL, `code_anbar` TEXT NOT NULL, PRIMARY KEY(`id`))")
                database.execSQL("CREATE TABLE `states` (`id` INTEGER NOT NULL, `state_xid` REAl NOT NULL, `state_name` TEXT NOT NULL, PRIMARY KEY(`id`))")
                database.execSQL("CREATE TABLE `load_units` (`id` INTEGER NOT NULL, `x_id` INTEGER NOT NULL, `unit_name` TEXT NOT NULL, `description` TEXT NOT NULL, PRIMARY KEY(`id`))")
                database.execSQL("CREATE TABLE `trailer_types` (`id` INTEGER NOT NULL, `vehicle_type_code` INTEGER NOT NULL, `vehicle_type_name` TEXT NOT NULL, `min_weight` REAL NOT NULL, `max_weight` INTEGER NOT NULL, `specially_fale` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                database.execSQL("CREATE TABLE `vehicle_types` (`id` INTEGER NOT NULL, `vehicle_type_code` INTEGER NOT NULL, `vehicle_type_name` TEXT NOT NULL, `min_weight` REAL NOT NULL, `max_weight` INTEGER NOT NULL, `specially_fale` INTEGER NOT NULL, `loader_link_type_code` TEXT NOT NULL, `loader_link_type_title` TEXT NOT NULL, `type_code` INTEGER NOT NULL, `type_desc` TEXT NOT NULL,  PRIMARY KEY(`id`))")
                database.execSQL("CREATE TABLE `goods` (`id` INTEGER NOT NULL, `x_id` INTEGER NOT NULL, `good_name` TEXT NOT NULL, `insurance_group` INTEGER NOT NULL, `haab_anb_code` INTEGER NOT NULL, `is_active` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            }
        }

        /**
         * Adds three more tables; iran_cities is the one that backs the IranCities entity listed
         * in the annotation.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE `vehicle_capacity` (`id` INTEGER NOT NULL, `type` TEXT NOT NULL, `type_en` TEXT NOT NULL, PRIMARY KEY (`id`))")
                database.execSQL("CREATE TABLE `vehicle_loader_type` (`id` INTEGER NOT NULL, `type` TEXT NOT NULL, `type_en` TEXT NOT NULL, PRIMARY KEY (`id`))")

                database.execSQL("CREATE TABLE `iran_cities` (`id` INTEGER NOT NULL, `city_xid` INTEGER NOT NULL, `city_name` TEXT NOT NULL, `tax_id` REAL NOT NULL, `tax_state` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            }
        }

        /**
         * Folds the statements of the 1→2 and 2→3 steps into one migration, so a version-1 file
         * can reach version 3 in a single step; Room picks among the registered migrations
         * starting at version 1 by its own path search.
         */
        private val MIGRATION_1_3 = object : Migration(1, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE `cities` (`id` INTEGER NOT NULL, `city_xid` REAL NOT NULL, `city_name` TEXT NOT NULL, `tax_id` REAL NOT NULL, `tax_ostan` REAL NOT NULL, `code_anbar` TEXT NOT NULL, PRIMARY KEY(`id`))")
                database.execSQL("CREATE TABLE `states` (`id` INTEGER NOT NULL, `state_xid` REAl NOT NULL, `state_name` TEXT NOT NULL, PRIMARY KEY(`id`))")
                database.execSQL("CREATE TABLE `load_units` (`id` INTEGER NOT NULL, `x_id` INTEGER NOT NULL, `unit_name` TEXT NOT NULL, `description` TEXT NOT NULL, PRIMARY KEY(`id`))")
                database.execSQL("CREATE TABLE `trailer_types` (`id` INTEGER NOT NULL, `vehicle_type_code` INTEGER NOT NULL, `vehicle_type_name` TEXT NOT NULL, `min_weight` REAL NOT NULL, `max_weight` INTEGER NOT NULL, `specially_fale` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                database.execSQL("CREATE TABLE `vehicle_types` (`id` INTEGER NOT NULL, `vehicle_type_code` INTEGER NOT NULL, `vehicle_type_name` TEXT NOT NULL, `min_weight` REAL NOT NULL, `max_weight` INTEGER NOT NULL, `specially_fale` INTEGER NOT NULL, `loader_link_type_code` TEXT NOT NULL, `loader_link_type_title` TEXT NOT NULL, `type_code` INTEGER NOT NULL, `type_desc` TEXT NOT NULL,  PRIMARY KEY(`id`))")
                database.execSQL("CREATE TABLE `goods` (`id` INTEGER NOT NULL, `x_id` REAL NOT NULL, `good_name` TEXT NOT NULL, `insurance_group` INTEGER NOT NULL, `haab_anb_code` INTEGER NOT NULL, `is_active` INTEGER NOT NULL, PRIMARY KEY(`id`))")

                database.execSQL("CREATE TABLE `vehicle_capacity` (`id` INTEGER NOT NULL, `type` TEXT NOT NULL, `type_en` TEXT NOT NULL, PRIMARY KEY (`id`))")
                database.execSQL("CREATE TABLE `vehicle_loader_type` (`id` INTEGER NOT NULL, `type` TEXT NOT NULL, `type_en` TEXT NOT NULL, PRIMARY KEY (`id`))")

                database.execSQL("CREATE TABLE `iran_cities` (`id` INTEGER NOT NULL, `city_xid` INTEGER NOT NULL, `city_name` TEXT NOT NULL, `tax_id` REAL NOT NULL, `tax_state` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            }
        }

        /**
         * Adding a nullable column leaves every existing cargo row with NULL in it, so no data has
         * to be copied or rewritten.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE cargo ADD COLUMN unLoadingDateTime TEXT")
            }
        }

        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // SQLite's ALTER TABLE adds only one column per statement, so the four new profile
                // columns need four separate calls, and existing rows get NULL in each of them.
                database.execSQL("ALTER TABLE profile ADD COLUMN fullName TEXT DEFAULT Null")
                database.execSQL("ALTER TABLE profile ADD COLUMN isManager TEXT DEFAULT Null")
                database.execSQL("ALTER TABLE profile ADD COLUMN contractorGroupID TEXT DEFAULT Null")
                database.execSQL("ALTER TABLE profile ADD COLUMN groupName TEXT DEFAULT Null")
            }
        }


        private fun buildDatabase(context: Context): AppDatabase {
            // Registers the migrations and the fallback before build, because the builder reads
            // them only when the database is opened. The asset is copied only when no file named
            // MyToDos exists yet.
            return Room.databaseBuilder(
                context, AppDatabase::class.java,
                "MyToDos"
            )
                .addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_1_3,
                    MIGRATION_2_3,
                    MIGRATION_5_6,
                    MIGRATION_6_7
                )
                .fallbackToDestructiveMigrationFrom(4)
                .createFromAsset("database/melco.db")
                .build()
        }

        // Double-checked locking so only one instance is ever built
        fun getDatabase(context: Context): AppDatabase {
            // The fast path reads instance without taking the lock, so calls after the first one
            // cost no synchronization.
            return instance ?: synchronized(this) {
                // Checks again inside the lock because two threads can both see null above; only
                // the first to enter builds the database, and also stores it before it is
                // returned.
                instance ?: buildDatabase(context).also { instance = it }
            }
        }
    }
}
