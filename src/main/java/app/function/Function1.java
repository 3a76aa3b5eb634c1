package app.function;

import app.lambda.FunctionType;

/**
 * One-argument variant; the result type R is carried through FunctionType.
 */
public interface Function1<P1, R> extends FunctionType<R> {

    R apply(P1 p1);
}
