// Stand-in (stubs/spacemonger1): the available languages (English only).
package spacemonger1.service;

import java.util.List;

public final class LangService {

    public List<Lang> languages() {
        return List.of(new Lang());
    }
}
