// Stand-in (stubs/spacemonger1): gives the default settings.
package spacemonger1.service;

public final class SettingsService {

    public Settings load() {
        return new Settings();
    }
}
