// Stand-in (stubs/spacemonger1): the texts of the treemap, in English.
package spacemonger1.service;

public final class Lang {
}
