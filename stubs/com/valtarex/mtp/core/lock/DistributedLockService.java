/* Stand-in for the MTP platform's distributed locks: hands on to Hazelcast's lock of the same name. */
package com.valtarex.mtp.core.lock;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.instance.HazelcastInstanceFactory;

import java.util.concurrent.TimeUnit;

public class DistributedLockService {

    private final HazelcastInstance hazelcastInstance = HazelcastInstanceFactory.getHazelcastInstance("mtp-default");

    public boolean tryLock(String name, long time, TimeUnit unit) {
        try {
            return hazelcastInstance.getLock(name).tryLock(time, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock(String name) {
        hazelcastInstance.getLock(name).unlock();
    }
}
