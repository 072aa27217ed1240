/*
 * Guards one render thread. Its monitor is the lock that thread and its callers wait and notify
 * on, and it records EGL context ownership in that thread's ownerThread field, granting it when no
 * one owns it or the caller already does. Ownership changes wake all waiters.
 */
package com.blogspot.jaltelio.christmasmoonfree;

class GlThreadManager {

    public synchronized void threadExited(GlRenderThread t) {
        t.finished = true;
        if (thread.ownerThread == t) {
            thread.ownerThread = null;
        }
        notifyAll();
    }

    public synchronized boolean tryAcquireOwnership(GlRenderThread t) {
        if (thread.ownerThread == t || thread.ownerThread == null) {
            thread.ownerThread = t;
            notifyAll();
            return true;
        }
        return false;
    }

    public synchronized void releaseOwnership(GlRenderThread t) {
        if (thread.ownerThread == t) {
            thread.ownerThread = null;
        }
        notifyAll();
    }

    final GlRenderThread thread;

    GlThreadManager(GlRenderThread owner) {
        thread = owner;
    }
}
