/*
 * The start command: runs the app under Robolectric, the Android host here, against the stand-in
 * servers, and prints each screen it shows and the SDK's log, until it has been quiet for a while.
 * Not part of the test run: `mvn test -Dtest=standin.Start`.
 */
package standin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Host aHost = Host.start();
        String aScreen = "";
        long aEnd = System.currentTimeMillis() + 60000;
        long aQuiet = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < aEnd && System.currentTimeMillis() < aQuiet) {
            aHost.pump();
            for (String aLine : aHost.newLog()) {
                System.out.println("log: " + aLine);
                aQuiet = System.currentTimeMillis() + 4000;
            }
            String aNow = aHost.screen();
            if (!aNow.equals(aScreen)) {
                aScreen = aNow;
                System.out.println("screen: " + aScreen);
                aQuiet = System.currentTimeMillis() + 4000;
            }
            Thread.sleep(50);
        }
    }
}
