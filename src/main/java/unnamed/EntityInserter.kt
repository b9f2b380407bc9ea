/*
 * Inserts entities through one shared, compiled Room statement. Subclasses implement bind to write
 * an entity's values into the statement, and each insert overload acquires it, binds and executes
 * per entity, then releases it.
 */
package unnamed

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement
import androidx.sqlite.db.SupportSQLiteStatement

@Suppress("UNCHECKED_CAST")
public abstract class EntityInserter<T>(
    database: RoomDatabase,
) : SharedSQLiteStatement(database) {
    /**
     * release() always frees the statement, even if binding or execution throws.
     */
    fun insert(instance: T) {
        val stmt = acquire()
        try {
            bind(stmt, instance)
            stmt.executeInsert()
        } finally {
            release(stmt)
        }
    }

    /**
     * All entities reuse one acquired statement, so bind must set every argument on each call. If
     * one insert throws, the entities after it are skipped.
     */
    fun insert(vararg entities: T) {
        val stmt = acquire()
        try {
            entities.forEach { instance ->
                bind(stmt, instance)
                stmt.executeInsert()
            }
        } finally {
            release(stmt)
        }
    }

    protected abstract fun bind(statement: SupportSQLiteStatement, entity: T)
}
