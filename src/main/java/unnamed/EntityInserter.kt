package unnamed

@Suppress("UNCHECKED_CAST")
public abstract class EntityInserter<T>(
    database: o41,
) : ca1(database) {
    /**
     * h() always releases the statement, even if binding or execution throws.
     */
    fun insert(instance: T) {
        val stmt = b()
        try {
            bind(stmt, instance)
            stmt.R0()
        } finally {
            h(stmt)
        }
    }

    fun insert(vararg entities: T) {
        val stmt = b()
        try {
            // One statement is reused, rebound once per entity.
            entities.forEach { instance ->
                bind(stmt, instance)
                stmt.R0()
            }
        } finally {
            h(stmt)
        }
    }

    protected abstract fun bind(statement: le1, entity: T)
}
