/*
 * Abstract holder whose static initializer sets a public constant to zero.
 */
package app.spirit.messenger.perf;

import java.util.HashSet;

public abstract class PerfMarks {

    public static final int $r8$clinit;

    static {
        $r8$clinit = 0;
        new HashSet<>();
    }
}
