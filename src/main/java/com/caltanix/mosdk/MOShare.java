/*
 * Declares an SNS share provider: setup from a parameter map, showing and closing its view, a
 * red-dot check, and sharing and inviting from an activity.
 */
package com.caltanix.mosdk;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;

public interface MOShare {
    boolean init(Map<String,Object> aParams);

    boolean checkSnsView();

    void closeSnsView();

    void showSnsView(Activity aActivity, MOUser aUser, MOGameUser aGameUser, Bundle aParams);

    boolean havRedDot(Activity aActivity);

    void share(Activity aActivity, Bundle aParams);

    void invite(Activity aActivity, Bundle aParams);
}
