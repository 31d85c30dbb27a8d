/**
 * A flag that the battle screen clears when it is created; nothing in the game reads it.
 */
public final class StateFlag {
    public static void set(boolean value) {
    }
}
