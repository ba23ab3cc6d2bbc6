// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.util;

import java.util.function.Function;

/** A Function whose body may throw; apply() passes on the body's exception as it is, checked or not. */
@FunctionalInterface
public interface UnsafeFunction<T, R> extends Function<T, R> {

	R applyUnsafe(T t) throws Exception;

	@Override
	default R apply(T t) {
		try {
			return applyUnsafe(t);
		} catch (Exception e) {
			throw UnsafeFunction.<RuntimeException>sneaky(e);
		}
	}

	/** Throws {@code e} without wrapping it, so callers can still catch its own type. */
	@SuppressWarnings("unchecked")
	static <E extends Exception> E sneaky(Exception e) throws E {
		throw (E) e;
	}
}
