package com.melnerel.keyi.host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the module host on a calls file: mvn test -Dtest=ModuleHostExample -Dcalls=FILE
 * (named so that the plain test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleHostExample {
    @Test
    public void run() throws Exception {
        // Without -Dcalls, this runs examples/calls.txt, resolved against the working directory of
        // the test run.
        new ModuleHost().run(new File(System.getProperty("calls", "examples/calls.txt")));
    }
}
