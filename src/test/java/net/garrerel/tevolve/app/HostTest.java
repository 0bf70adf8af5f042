package net.garrerel.tevolve.app;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test runs its plugins in a fresh host, and ends their "process" afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected CordovaHost host;

    @Before
    public void startHost() throws Exception {
        // JUnit runs this before a subclass's own @Before methods, so those may use host.
        host = new CordovaHost();
    }

    @After
    public void endProcess() throws Exception {
        CordovaHost.endProcess();
    }
}
