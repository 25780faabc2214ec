/*
 * Holds two identical lookup tables, indexed by the ordinal of an ab constant, that turn each
 * constant into a case number from 1 to 4 for switch statements.
 */
package kotlinx.coroutines.experimental;

public final class ac {
    public static final int[] $SwitchMap$kotlinx$coroutines$experimental$ab = new int[ab.values().length];
    public static final int[] $SwitchMap$kotlinx$coroutines$experimental$ab$;

    static {
        // The numbers follow DEFAULT, ATOMIC, UNDISPATCHED, LAZY rather than declaration order:
        // LAZY has ordinal 1, so index 1 holds 4.
        $SwitchMap$kotlinx$coroutines$experimental$ab[ab.DEFAULT.ordinal()] = 1;
        $SwitchMap$kotlinx$coroutines$experimental$ab[ab.ATOMIC.ordinal()] = 2;
        $SwitchMap$kotlinx$coroutines$experimental$ab[ab.UNDISPATCHED.ordinal()] = 3;
        $SwitchMap$kotlinx$coroutines$experimental$ab[ab.LAZY.ordinal()] = 4;
        $SwitchMap$kotlinx$coroutines$experimental$ab$ = new int[ab.values().length];
        $SwitchMap$kotlinx$coroutines$experimental$ab$[ab.DEFAULT.ordinal()] = 1;
        $SwitchMap$kotlinx$coroutines$experimental$ab$[ab.ATOMIC.ordinal()] = 2;
        $SwitchMap$kotlinx$coroutines$experimental$ab$[ab.UNDISPATCHED.ordinal()] = 3;
        $SwitchMap$kotlinx$coroutines$experimental$ab$[ab.LAZY.ordinal()] = 4;
    }
}
