/*
 * Non-reentrant lock kept in one atomic flag: lock loops until it flips the flag from false to
 * true, tryLock tries once, and unlock clears it. No owner is recorded, so any thread can unlock,
 * and a holder calling lock again waits until another thread unlocks. Conditions, timed and
 * interruptible locking throw UnsupportedOperationException.
 */
package com.garribex.ariane.controller.utils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SingleLock implements Lock {

    private final AtomicBoolean lockFlag = new AtomicBoolean(false);

    @Override
    public void lock() {
        // Polls every 10 ms instead of blocking; an interrupt is logged, the wait goes on and the
        // interrupt is set again once the lock is held.
        boolean interrupted = false;
        // compareAndSet lets just one waiting thread win when the flag clears.
        while (!lockFlag.compareAndSet(false, true)) {
            try {
                Thread.sleep(10); // Espera activa leve
            } catch (InterruptedException ex) {
                Logger.getLogger(SingleLock.class.getName()).log(Level.SEVERE, null, ex);
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean tryLock() {
        // Returns false at once when held, without waiting.
        return lockFlag.compareAndSet(false, true);
    }

    @Override
    public void unlock() {
        // Clears the flag whether or not the caller holds it.
        lockFlag.set(false);
    }

    @Override
    public Condition newCondition() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean tryLock(long l, TimeUnit tu)  {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void lockInterruptibly() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Only a snapshot; another thread may take or free the lock just after the read.
     */
    public boolean isNotLocked(){
        return !lockFlag.get();
    }
}
