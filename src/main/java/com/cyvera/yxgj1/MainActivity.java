/*
 * Hooks the launcher activity into the SDK platform. onCreate registers it as login, logout, trade
 * and share listener, and activity results and new intents go to MOPlatform before default
 * handling. Each callback writes one line prefixed with "Game." to MOLog, and initSuccess also
 * starts login. AccountsTest waits for these exact texts, such as the login line's ID and account,
 * so changing their format breaks those tests.
 */
package com.cyvera.yxgj1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.caltanix.mosdk.MOError;
import com.caltanix.mosdk.MOInitListener;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOLoginListener;
import com.caltanix.mosdk.MOLogoutListener;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOProduct;
import com.caltanix.mosdk.MOShareListener;
import com.caltanix.mosdk.MOTradeListener;
import com.caltanix.mosdk.MOUser;

import java.util.Map;

/**
 * The launcher activity, standing in for the game: it listens to MOSDK, logs each callback and
 * logs in once init succeeds.
 */
public class MainActivity extends Activity implements
    MOInitListener, MOLoginListener, MOLogoutListener, MOTradeListener, MOShareListener
{
    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        MOPlatform aPlatform = MOPlatform.instance();
        // Registered in onCreate, before the login started from initSuccess can report.
        aPlatform.setLoginListener(this);
        aPlatform.setLogoutListener(this);
        aPlatform.setTradeListener(this);
        aPlatform.setShareListener(this);
    }

    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        // Only a result the platform does not claim reaches super, so the platform and the default
        // handling never both get the same result.
        if (!MOPlatform.instance().onActivityResult(this, aRequestCode, aResultCode, aData)) {
            super.onActivityResult(aRequestCode, aResultCode, aData);
        }
    }

    @Override
    protected void onNewIntent(Intent aIntent) {
        // Same rule as for activity results: super sees only intents the platform leaves
        // unclaimed.
        if (!MOPlatform.instance().onNewIntent(this, aIntent)) {
            super.onNewIntent(aIntent);
        }
    }

    @Override
    public void initSuccess(MOPlatform aPlatform) {
        MOLog.info("Game.initSuccess");
        // Login starts straight from the init callback, with this activity as host.
        aPlatform.login(this);
    }

    @Override
    public void initFailure(MOError aError) {
        MOLog.info("Game.initFailure: " + aError);
    }

    @Override
    public void loginSuccess(MOUser aUser) {
        // The tests match this line as ID, a space, then the account, e.g. "Game.loginSuccess:
        // 201040 alice".
        MOLog.info("Game.loginSuccess: " + aUser.getID() + " " + aUser.getAccount());
    }

    @Override
    public void loginFailure(MOError aError) {
        MOLog.info("Game.loginFailure: " + aError);
    }

    @Override
    public void loginCancelled() {
        MOLog.info("Game.loginCancelled");
    }

    @Override
    public void logoutSuccess(String aUser) {
        MOLog.info("Game.logoutSuccess: " + aUser);
    }

    @Override
    public void logoutFailure(MOError aError) {
        MOLog.info("Game.logoutFailure: " + aError);
    }

    @Override
    public void requestProductsSuccess(MOProduct[] aProducts) {
        // Logs the count first, then one line per product with identifier, name, price and
        // currency code.
        MOLog.info("Game.requestProductsSuccess: " + aProducts.length);
        for (MOProduct aProduct : aProducts) {
            MOLog.info("Game.product: " + aProduct.getIdentifier() + " " + aProduct.getName() + " "
                + aProduct.getPrice() + " " + aProduct.getCurrencyCode());
        }
    }

    @Override
    public void requestProductsFailure(MOError aError) {
        MOLog.info("Game.requestProductsFailure: " + aError);
    }

    @Override
    public void buyProductSuccess(Map<String, Object> aReturn) {
        MOLog.info("Game.buyProductSuccess: " + aReturn);
    }

    @Override
    public void buyProductFailure(MOError aError) {
        MOLog.info("Game.buyProductFailure: " + aError);
    }

    @Override
    public void consumeSuccess(Map<String, Object> aReturn) {
        MOLog.info("Game.consumeSuccess: " + aReturn);
    }

    @Override
    public void consumeFailure(MOError aError) {
        MOLog.info("Game.consumeFailure: " + aError);
    }

    @Override
    public void onShareCancel() {
        MOLog.info("Game.onShareCancel");
    }

    @Override
    public void onShareError() {
        MOLog.info("Game.onShareError");
    }

    @Override
    public void onShareSuccess() {
        MOLog.info("Game.onShareSuccess");
    }
}
