package com.veldenix.connect4fourinarowfourinaline.android;

import java.security.Permission;

/**
 * Refuses System.exit while it is installed, so a test can watch code that ends the process (the
 * JVM needs -Djava.security.manager=allow). Every other permission is granted.
 */
final class NoExit extends SecurityManager implements AutoCloseable {
    /**
     * volatile, so an exit counted on another thread, such as a test's worker, is seen by the
     * test's own thread.
     */
    volatile int exits;

    static NoExit install() {
        NoExit noExit = new NoExit();
        System.setSecurityManager(noExit);
        return noExit;
    }

    @Override
    public void checkExit(int status) {
        exits++;
        throw new SecurityException("System.exit(" + status + ") refused in a test");
    }

    /**
     * Granting everything else lets the test run as if no security manager were installed.
     */
    @Override
    public void checkPermission(Permission permission) {
    }

    @Override
    public void checkPermission(Permission permission, Object context) {
    }

    /**
     * Removing the manager lets exit work again. try-with-resources runs this even when an
     * assertion fails.
     */
    @Override
    public void close() {
        System.setSecurityManager(null);
    }
}
