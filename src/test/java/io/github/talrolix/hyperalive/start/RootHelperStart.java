package io.github.talrolix.hyperalive.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start of the root helpers. On a device they run as root through app_process; here Robolectric
 * is their Android and this example does app_process's part: it calls the main of the class named
 * by -Dmain (relative to io.github.talrolix.hyperalive) with the arguments of -Dargs.
 *
 * mvn -q test -Dtest=RootHelperStart -Dmain=root.LspDb -Dargs="-get io.github.talrolix.hyperalive 0"
 */
@RunWith(RobolectricTestRunner.class)
public class RootHelperStart {
    @Test
    public void run() throws Exception {
        String main = System.getProperty("main", "root.SetWall");
        String args = System.getProperty("args", "").trim();
        Class.forName("io.github.talrolix.hyperalive." + main)
                .getMethod("main", String[].class)
                .invoke(null, (Object) (args.isEmpty() ? new String[0] : args.split("\\s+")));
    }
}
