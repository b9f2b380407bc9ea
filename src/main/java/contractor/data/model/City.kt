/*
 * Maps the cities table created by the 1→2 migration to a Kotlin row, one field per column. REAL
 * columns become Double fields, and id is a caller-supplied primary key.
 */
package contractor.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cities")
data class City(
    @PrimaryKey
    val id: Int,
    @ColumnInfo(name = "city_xid")
    val cityXid: Double,
    @ColumnInfo(name = "city_name")
    val cityName: String,
    @ColumnInfo(name = "tax_id")
    val taxId: Double,
    @ColumnInfo(name = "tax_ostan")
    val taxOstan: Double,
    @ColumnInfo(name = "code_anbar")
    val codeAnbar: String
)
