// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a class whose name an obfuscator must keep (it is loaded by name). */
@Retention(RetentionPolicy.CLASS)
public @interface NoObfuscationName {
}
