// Stand-in (stubs/spacemonger1): treemap settings, how deep folders are drawn.
package spacemonger1.service;

public final class Settings {

    public int depth() {
        return 4;
    }
}
