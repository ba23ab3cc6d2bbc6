package com.quabelix.antcommander.plugins.shells;

import com.quabelix.util.NoObfuscation;

/**
 * Meaning of the result differs between implementations; some always return true.
 */
@NoObfuscation
public interface ShellInterpreter {
    /** Execute a command within this shell */
    boolean execute(String command);
}
