package unnamed;

/**
 * Its int constants are inlined into callers, so edits require recompiling them.
 */
public abstract class SavedStateIds {

    /** View tag id under which a view tree's saved state registry owner is stored. */
    public static final int view_tree_saved_state_registry_owner =
            2131297203;
}
