/*
 * Extends Kotlin's Function marker with four type parameters, declaring no method.
 */
package app.function;

import kotlin.Function;

public interface Function3<P1, P2, P3, R> extends Function<R> {
}
