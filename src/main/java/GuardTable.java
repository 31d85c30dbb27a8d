/**
 * The values the guard keys of the classes must match: one table, read under five names.
 */
public final class GuardTable {
    public static int[] keys = { 20086, 20933, 36961, 17353, 30280, 2316, 8740, 62459, 47080, 47080,
            17595, 18854, 50440, 53793, 33653, 0, 0, 0, 48054, 27830 };
    public static int[] values = keys;
    public static int[] guards = keys;
    public static int[] codes = keys;
    public static int[] checks = keys;
}
