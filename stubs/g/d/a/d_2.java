// A replacement for the permission library's request callback: a(granted, all) for the permissions granted
// (all = every one asked for), b(denied, never) for those refused (never = the system will not ask again).
package g.d.a;

import java.util.List;

public interface d_2 {
    void a(List<String> permissions, boolean all);

    default void b(List<String> permissions, boolean never) {
    }
}
