package com.miui.server.greeze;

/**
 * Stand-in of the host's Greezer service in system_server (MIUI, not served here): only the
 * broadcast check that the module's gate hooks, refusing as the freezer does for a frozen app.
 */
public class GreezeManagerService {
    public boolean isAllowBroadcast(int callerUid, String callerPackage, int targetUid,
                                    String targetPackage, String action) {
        return false;
    }
}
