/*
 * The start command: runs the app under Robolectric, the Android host here, against the stand-in
 * servers, and prints each screen and message it shows and the SDK's log, until it has been quiet for a while.
 * The property taps lists what a person does, one step each time the app is quiet and shows that view: a view's name
 * taps it, name=text types into it. Not part of the test run:
 * `mvn -q test -Dtest=standin.Start -Dtaps=mosdk_id_check1,mosdk_id_check2,mosdk_id_agree,mosdk_id_guest`.
 */
package standin;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Host aHost = Host.start();
        List<String> aTaps = new ArrayList<>(Arrays.asList(System.getProperty("taps", "").split(",")));
        aTaps.remove("");
        String aScreen = "";
        String aShown = "";
        long aEnd = System.currentTimeMillis() + 60000;
        long aQuiet = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < aEnd && System.currentTimeMillis() < aQuiet) {
            aHost.pump();
            for (String aLine : aHost.newLog()) {
                System.out.println("log: " + aLine);
                aQuiet = System.currentTimeMillis() + 4000;
            }
            CharSequence aToast = ShadowToast.getTextOfLatestToast();
            if (aToast != null && !aToast.toString().equals(aShown)) {
                aShown = aToast.toString();
                System.out.println("toast: " + aShown);
            }
            String aNow = aHost.screen();
            if (!aNow.equals(aScreen)) {
                aScreen = aNow;
                System.out.println("screen: " + aScreen);
                aQuiet = System.currentTimeMillis() + 4000;
            }
            if (!aTaps.isEmpty() && System.currentTimeMillis() > aQuiet - 3000
                && aHost.view(aTaps.get(0).split("=")[0]) != null) {
                String[] aTap = aTaps.remove(0).split("=", 2);
                System.out.println("tap: " + String.join("=", aTap));
                if (aTap.length > 1) ((TextView) aHost.view(aTap[0])).setText(aTap[1]);
                else aHost.click(aTap[0]);
                aQuiet = System.currentTimeMillis() + 4000;
            }
            Thread.sleep(50);
        }
    }
}
