/*
 * Room entities, one per table of the local database. When the database opens, Room checks each
 * class against the table it finds there. A column name, type affinity, NOT NULL flag or primary
 * key that differs from what the migrations built makes opening fail, so any change here needs a
 * matching migration. State, IranCities and LoadUnit are read by their ViewModels straight from
 * their DAOs. Cargo's id defaults to 0 and is autoGenerate, so inserting a Cargo built without an
 * id lets SQLite assign the next rowid. Every Profile column except the last four has a default,
 * so a Profile can be built from a partial answer.
 */
package contractor.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

// Room entities of the local database; each table's columns follow the CREATE TABLE statements of
// AppDatabase's migrations.

@Entity(tableName = "states")
data class State(
    @PrimaryKey val id: Int,
    @ColumnInfo(name = "state_xid") val stateXid: Double,
    @ColumnInfo(name = "state_name") val stateName: String
)

/**
 * Int maps to INTEGER and Double to REAL, so cityXid and taxId must keep those types for the table
 * to validate.
 */
@Entity(tableName = "iran_cities")
data class IranCities(
    @PrimaryKey val id: Int,
    @ColumnInfo(name = "city_xid") val cityXid: Int,
    @ColumnInfo(name = "city_name") val cityName: String,
    @ColumnInfo(name = "tax_id") val taxId: Double,
    @ColumnInfo(name = "tax_state") val taxState: Int
)

@Entity(tableName = "load_units")
data class LoadUnit(
    @PrimaryKey val id: Int,
    @ColumnInfo(name = "x_id") val xid: Int,
    @ColumnInfo(name = "unit_name") val unitName: String,
    val description: String
)

/**
 * Shares its first six column names and types with vehicle_types, but it is a separate table with
 * its own rows.
 */
@Entity(tableName = "trailer_types")
data class TrailerType(
    @PrimaryKey val id: Int,
    @ColumnInfo(name = "vehicle_type_code") val vehicleTypeCode: Int,
    @ColumnInfo(name = "vehicle_type_name") val vehicleTypeName: String,
    @ColumnInfo(name = "min_weight") val minWeight: Double,
    @ColumnInfo(name = "max_weight") val maxWeight: Int,
    @ColumnInfo(name = "specially_fale") val speciallyFale: Int
)

/**
 * Adds the loader link and type columns to the six it shares with trailer_types. minWeight is REAL
 * and maxWeight is INTEGER, and both must stay that way to match the table.
 */
@Entity(tableName = "vehicle_types")
data class VehicleType(
    @PrimaryKey val id: Int,
    @ColumnInfo(name = "vehicle_type_code") val vehicleTypeCode: Int,
    @ColumnInfo(name = "vehicle_type_name") val vehicleTypeName: String,
    @ColumnInfo(name = "min_weight") val minWeight: Double,
    @ColumnInfo(name = "max_weight") val maxWeight: Int,
    @ColumnInfo(name = "specially_fale") val speciallyFale: Int,
    @ColumnInfo(name = "loader_link_type_code") val loaderLinkTypeCode: String,
    @ColumnInfo(name = "loader_link_type_title") val loaderLinkTypeTitle: String,
    @ColumnInfo(name = "type_code") val typeCode: Int,
    @ColumnInfo(name = "type_desc") val typeDesc: String
)

/** x_id is REAL as MIGRATION_1_3, the path Room takes from version 1, creates it. */
@Entity(tableName = "goods")
data class Goods(
    @PrimaryKey val id: Int,
    @ColumnInfo(name = "x_id") val xid: Double,
    @ColumnInfo(name = "good_name") val goodName: String,
    @ColumnInfo(name = "insurance_group") val insuranceGroup: Int,
    @ColumnInfo(name = "haab_anb_code") val haabAnbCode: Int,
    @ColumnInfo(name = "is_active") val isActive: Int
)

/** A cargo this contractor added; unLoadingDateTime came with MIGRATION_5_6, so it is nullable. */
@Entity(tableName = "cargo")
data class Cargo(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val baordarName: String,
    val originCode: String,
    val origin: String,
    val destinationName: String,
    val destination: String,
    val category: String,
    val kala: String,
    val packing: String,
    val shipmentTypeID: String,
    val weight: String,
    val amount: String,
    val counter: String,
    val description: String,
    val requestNumber: String,
    val loadBoardCode: String,
    val destinationCode: String,
    val destinationStateCode: String,
    val kamionName: String,
    val kamioonetName: String,
    val khavarName: String,
    val takName: String,
    val joftName: String,
    val tereilyName: String,
    val nohSadoyazdahName: String,
    val maximumPrice: Long,
    val minimumPrice: Long,
    val unLoadingDateTime: String? = null
)

/**
 * The signed-in contractor, one row. The last four columns came with MIGRATION_6_7 and are
 * nullable.
 */
@Entity(tableName = "profile")
data class Profile(
    @PrimaryKey val storeTokenID: String = "",
    val contractorTokenID: String = "",
    val fName: String = "",
    val lName: String = "",
    val fatherName: String = "",
    val nationalCode: String = "",
    val cityCode: String = "",
    val cityName: String = "",
    val stateCode: String = "",
    val stateName: String = "",
    val address: String = "",
    val mainBoss: String = "",
    val bossMobile: String = "",
    val coordinator: String = "",
    val coordinatorMobile: String = "",
    val phone: String = "",
    val mobile: String = "",
    val fax: String = "",
    val mail: String = "",
    val website: String = "",
    val mode: Int = 0,
    val contractNumberJeyOil: String = "",
    val contractNumberOilCompany: String = "",
    val loadingLocationTitle: String = "",
    val loadingCityCode: String = "",
    val loadingCityName: String = "",
    val loadingStateCode: String = "",
    val loadingStateName: String = "",
    val postalCode: String = "",
    val naverID: String = "",
    val contractorCode: String = "",
    val refCompanyID: String = "",
    val token: String = "",
    val isSubmittedMobile: String = "",
    val isSubmittedPhone: String = "",
    val isSubmittedAddress: String = "",
    val isSubmittedNationalCode: String = "",
    val isActive: Int = 0,
    val descriptionContractor: String = "",
    val fullName: String? = null,
    val isManager: String? = null,
    val contractorGroupID: String? = null,
    val groupName: String? = null
)
