/*
 * Two-argument function type on Kotlin's Function marker, called through apply.
 */
package app.function;

import kotlin.Function;

public interface Function2<P1, P2, R> extends Function<R> {

    R apply(P1 p1, P2 p2);
}
