/*
 * One-argument function type on Kotlin's Function marker, called through apply.
 */
package app.function;

import kotlin.Function;

public interface Function1<P1, R> extends Function<R> {

    R apply(P1 p1);
}
