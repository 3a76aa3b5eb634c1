/*
 * Declares no method; only extends Kotlin's Function marker with result R.
 */
package app.function;

import kotlin.Function;

public interface Function0<R> extends Function<R> {
}
