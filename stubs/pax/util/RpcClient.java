/*
 * Stand-in for pax.util.RpcClient of the PAX device SDK (not served by any registry): the link to
 * the terminal's system services that the com.pax.api managers share. Only what AT88SC1608Manager
 * calls: the shared instance, its lock and the registration of managers.
 */
package pax.util;

import com.pax.api.PosSideException;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class RpcClient {

    private static RpcClient instance;
    private static final Set<Object> managers = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Held around every native call, so calls through one client run one at a time. */
    public final Object mLock = new Object();

    private RpcClient() {
    }

    public static synchronized RpcClient getInstance() throws PosSideException {
        if (instance == null)
            instance = new RpcClient();
        return instance;
    }

    /**
     * Registers (true) or forgets (false) a manager that uses the client.
     */
    public static void synManagersStatus(Object manager, boolean registered) {
        synchronized (managers) {
            if (registered)
                managers.add(manager);
            else
                managers.remove(manager);
        }
    }
}
