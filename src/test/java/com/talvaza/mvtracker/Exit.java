/*
 * Runs an action under a temporary security manager whose exit check throws a private exception
 * that carries the status. System.exit therefore becomes a returned int, and a normal return gives
 * -1. Every other permission check passes, so the action otherwise runs unchanged. The previous
 * manager is restored in finally whatever happens.
 */
package com.talvaza.mvtracker;

/** Catches System.exit, which would end the test JVM, and tells its status (-1: no exit). */
final class Exit {
    private Exit() {
    }

    private static class Called extends SecurityException {
        final int status;

        Called(int status) {
            this.status = status;
        }
    }

    @SuppressWarnings("removal")
    static int trap(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new Called(status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            action.run();
            return -1;
        } catch (Called called) {
            return called.status;
        } finally {
            System.setSecurityManager(before);
        }
    }
}
