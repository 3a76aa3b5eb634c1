package app.function;

import app.lambda.FunctionType;

/**
 * Zero-argument variant; it adds no method to FunctionType.
 */
public interface Function0<R> extends FunctionType<R> {
}
