/*
 * Declares Room data-access interfaces whose implementations Room generates. The Flow queries
 * return rows sorted by name and emit again whenever their table changes. The suspend queries read
 * once per call.
 */
package unnamed

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import contractor.data.model.Cargo
import contractor.data.model.IranCities
import contractor.data.model.LoadUnit
import contractor.data.model.Profile
import contractor.data.model.State
import kotlinx.coroutines.flow.Flow

@Dao
interface CargoDao {
    @Insert
    suspend fun insert(cargoes: Array<Cargo>)

    @Query("SELECT * FROM cargo")
    suspend fun getAll(): List<Cargo>
}

@Dao
interface CityDao {
    @Query("SELECT * FROM iran_cities ORDER BY city_name")
    fun getCities(): Flow<List<IranCities>>
}

@Dao
interface StateDao {
    @Query("SELECT * FROM states ORDER BY state_name")
    fun getAllStates(): Flow<List<State>>
}

@Dao
interface UnitDao {
    @Query("SELECT * FROM load_units ORDER BY unit_name")
    fun getAllUnits(): Flow<List<LoadUnit>>
}

@Dao
interface VehicleDao

/** The profile table holds the signed-in contractor's one row. */
@Dao
interface ProfileDao {
    /**
     * Emits null while the table is empty, including after clear.
     */
    @Query("SELECT * FROM profile LIMIT 1")
    fun observeProfile(): Flow<Profile?>

    @Query("SELECT * FROM profile LIMIT 1")
    suspend fun load(): Profile?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(profile: Profile): Long

    /** Writes the row whether or not it was stored before. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(profile: Profile): Long

    @Delete
    suspend fun delete(profile: Profile)

    /**
     * Empties the table, whereas delete removes only the row matching the given profile's primary
     * key.
     */
    @Query("DELETE FROM profile")
    suspend fun clear()
}
