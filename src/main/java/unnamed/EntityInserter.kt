package unnamed

import androidx.room.RoomDatabase as o41
import androidx.room.SharedSQLiteStatement as ca1
import androidx.sqlite.db.SupportSQLiteStatement as le1

@Suppress("UNCHECKED_CAST")
public abstract class EntityInserter<T>(
    database: o41,
) : ca1(database) {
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

    fun insert(vararg entities: T) {
        val stmt = acquire()
        try {
            // One statement is reused, rebound once per entity.
            entities.forEach { instance ->
                bind(stmt, instance)
                stmt.executeInsert()
            }
        } finally {
            release(stmt)
        }
    }

    protected abstract fun bind(statement: le1, entity: T)
}
