// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.util;

import java.util.function.Consumer;

/** A Consumer whose body may throw; accept() passes on the body's exception as it is, checked or not. */
@FunctionalInterface
public interface UnsafeConsumer<T> extends Consumer<T> {

	void acceptUnsafe(T t) throws Exception;

	@Override
	default void accept(T t) {
		try {
			acceptUnsafe(t);
		} catch (Exception e) {
			throw UnsafeFunction.<RuntimeException>sneaky(e);
		}
	}
}
