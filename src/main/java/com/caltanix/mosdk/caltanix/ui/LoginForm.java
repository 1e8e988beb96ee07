/*
 * Builds the login screen, wires each button to a handler and sends every sign-in attempt to the
 * Plugin singleton. The constructor reads an optional user name from the args map and decides
 * which shortcut buttons show from the host package and Plugin settings. It then calls
 * Plugin.initAuths with this form before it reads MOPlatform's auth ids, which fill the two
 * provider buttons. Account, guest and provider logins all go through Plugin, and account and
 * guest logins run only while MOPlatform holds a login listener. The remaining buttons move the
 * activity to other forms through state.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.caltanix.mosdk.MOAuth;
import com.caltanix.mosdk.MOAuthListener;
import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOError;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOLoginListener;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.caltanix.Plugin;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;

/**
 * <p/>
 * Login form.
 * <p/>
 * Provides UI for caltanix login procedures.
 * <p/>
 */
public class LoginForm extends MOForm implements MOConstants, MOAuthListener {
    /**
     * These are held as fields so the login click handler reads the text the user has typed at the
     * moment of the click.
     */
    private EditText mETUser;
    private EditText mETPwd;

    public LoginForm(final MOActivity aActivity, HashMap<String, Object> aArgs) {
        super(aActivity);

        final Context aContext = getContext();
        setContentView(MOUtil.getLayoutIdentifier(aContext, "mosdk_form_login"));

        String aUsername = "";
        // Only a String stored under "arg.user.name" prefills the user field. A missing key or a
        // value of another type leaves the field empty.
        Object aObj = aArgs.get("arg.user.name");
        if (aObj != null && (aObj instanceof String)) {
            aUsername = (String) aObj;
        }

        // The back button shows only when the activity has a form to return to. onBackPressed
        // checks canBack again before it acts.
        boolean aCanBack = aActivity.canBack();

        ImageButton aBack = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_back"));
        aBack.setVisibility(aCanBack ? View.VISIBLE : View.INVISIBLE);
        aBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onBackPressed();
            }
        });

        final ImageButton aClose = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_close"));
        // The close button is hidden but still has a listener. onClose first dismisses the
        // activity and then asks Plugin to cancel the login.
        aClose.setVisibility(View.INVISIBLE);
        aClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onClose();
            }
        });

        String aPackage = aContext.getPackageName();
        MOLog.info("LoginForm.<init>: package - " + aPackage);
        // Inside the package "com.caltanix.mo" itself the two MO shortcuts are never shown.
        final boolean isMO = "com.caltanix.mo".equals(aPackage);

        final MOPlatform aPlatform = MOPlatform.instance();
        final Plugin aPlugin = Plugin.instance();

        boolean moVisiable = aPlugin.isMOIconVisible();
        if (!isMO && moVisiable) {
            // The install check runs once, here. The click handlers capture this value, so they
            // see the state from when the form was built. When the app is not installed, the icon
            // is swapped for an alternate drawable.
            final boolean installed = aPlatform.isMOInstalled(aContext);

            ImageButton aMO = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_mo"));
            if (!installed)
                aMO.setImageResource(MOUtil.getDrawableIdentifier(aContext, "mosdk_mo_icon_g_120"));
            aMO.setVisibility(View.VISIBLE);
            aMO.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    onMO(installed);
                }
            });

            ImageButton aComm = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_comm"));
            aComm.setVisibility(View.VISIBLE);
            aComm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    onComm(installed);
                }
            });
        }

        // Loads the host app's own icon. If the package lookup fails, the drawable stays null and
        // the app button shows no image.
        PackageManager aManager = aActivity.getPackageManager();
        String aName = aActivity.getPackageName();
        Drawable aDrawable = null;
        try {
            ApplicationInfo aInfo = aManager.getApplicationInfo(aName, 0);
            aDrawable = aInfo.loadIcon(aManager);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ImageButton aApp = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_app"));
        aApp.setImageDrawable(aDrawable);
        aApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onApp(isMO);
            }
        });

        mETUser = (EditText) findViewById(MOUtil.getIdentifier(aContext, "mosdk_et_user"));
        if (aUsername != null && !aUsername.isEmpty()) {
            mETUser.setText(aUsername);
        }
        mETPwd = (EditText) findViewById(MOUtil.getIdentifier(aContext, "mosdk_et_pwd"));

        Button aGuest = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_guest"));
        aGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onGuest();
            }
        });

        Button aLogin = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_login"));
        aLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                EditText aETUser = mETUser;
                EditText aETPwd = mETPwd;

                // The name is trimmed but the password is not, so spaces inside or around the
                // password are kept.
                String aName = aETUser.getText().toString().trim();
                String aPwd = aETPwd.getText().toString();

                // The checks run in order: empty name, invalid name, empty password, then the
                // password check. The first failure focuses the field at fault, shows its message
                // and stops, so login is never reached.
                if (aName == null || aName.isEmpty()) {
                    aETUser.requestFocus();
                    MOUtil.infoMessageBS(aContext, "mosdk_str_i_acc_empty");
                } else
                if (!MOUtil.validUser(aName)) {
                    aETUser.requestFocus();
                    MOUtil.infoMessageBS(aContext, "mosdk_str_i_invalid_acc");
                } else
                if (aPwd == null || aPwd.isEmpty()) {
                    aETPwd.requestFocus();
                    MOUtil.infoMessageBS(aContext, "mosdk_str_i_pwd_empty");
                } else {
                    // The password is digested before validPassword runs, so that check judges the
                    // digest. login receives the digest and never the raw text.
                    aPwd = MOUtil.digest(aPwd);
                    if (!MOUtil.validPassword(aPwd))
                        MOUtil.infoMessageBS(aContext, "mosdk_str_i_acc_or_pwd_error");
                    else
                        login(aName, aPwd);
                }
            }
        });

        Button aJoin = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_join"));
        aJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onJoin();
            }
        });

        Button aSetting = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_setting"));
        // The settings button is hidden when the localized "mosdk_locale" string equals "ko-KR".
        // It keeps its click listener even while hidden.
        String aStr = MOUtil.getLocalizedString(aContext, "mosdk_locale");
        if ("ko-KR".equals(aStr))
            aSetting.setVisibility(View.INVISIBLE);
        aSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onSetting();
            }
        });

        Button aFP = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_fp"));
        // The find-password button is always hidden here, though its listener would still open
        // FPForm.
        aFP.setVisibility(View.INVISIBLE);
        aFP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onFindPassword();
            }
        });

        // Runs before getAuthIds is read below. This form is passed in as the MOAuthListener that
        // receives provider login callbacks.
        aPlugin.initAuths(aActivity, this);

        String[] aIds = aPlatform.getAuthIds();
        int aLength = aIds.length;

        boolean aEnabled;
        MOAuth aAuth0 = null;
        // The auth0 button takes the second id and needs at least two ids. With one id, auth0 is
        // hidden and disabled and gets no listener, while auth1 shows ids[0]. With no ids, both
        // buttons are hidden. If getAuth returns null, the button stays visible and enabled but
        // keeps its layout image and has no listener.
        aEnabled = aLength > 1;
        if (aEnabled)
            aAuth0 = aPlatform.getAuth(aIds[1]);
        ImageButton aIB0 = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_auth0"));
        aIB0.setEnabled(aEnabled);
        aIB0.setVisibility(aEnabled ? View.VISIBLE : View.INVISIBLE);
        if (aAuth0 != null) {
            final MOAuth aAuth = aAuth0;

            aIB0.setImageResource(MOUtil.getDrawableIdentifier(
                    aContext, aAuth.authIcon(MOAuth.SIZE.SMALL)));
            aIB0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    aPlugin.authLogin(aActivity, aAuth);
                }
            });
        }

        MOAuth aAuth1 = null;
        // The auth1 button takes the first id, so it appears whenever any provider exists.
        aEnabled = aLength > 0;
        if (aEnabled)
            aAuth1 = aPlatform.getAuth(aIds[0]);
        ImageButton aIB1 = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_auth1"));
        aIB1.setEnabled(aEnabled);
        aIB1.setVisibility(aEnabled ? View.VISIBLE : View.INVISIBLE);
        if (aAuth1 != null) {
            final MOAuth aAuth = aAuth1;

            aIB1.setImageResource(MOUtil.getDrawableIdentifier(
                    aContext, aAuth.authIcon(MOAuth.SIZE.SMALL)));
            aIB1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    aPlugin.authLogin(aActivity, aAuth);
                }
            });
        }

        // Opens TAListForm, which lists every provider, including those beyond the two buttons.
        ImageButton aMore = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_more"));
        aMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onMore();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        MOLog.info("LoginForm.onStop");
    }

    /**
     * When the activity cannot go back, the press does nothing and the form stays open.
     */
    @Override
    public void onBackPressed() {
        MOActivity aActivity = getActivity();
        if (aActivity.canBack())
            aActivity.back();
    }

    // MOAuthListener

    @Override
    public void authLoginSuccess(MOAuth aAuth) {
        // A successful provider login is passed to Plugin together with the current activity.
        Plugin aPlugin = Plugin.instance();
        aPlugin.authLoginSuccess(getActivity(), aAuth);
    }

    @Override
    public void authLoginFailure(MOAuth aAuth, MOError aError) {

    }

    @Override
    public void authLoginCancelled(MOAuth aAuth) {

    }

    /**
     * A provider's logout is only logged; it logs no one in.
     */
    @Override
    public void authLogoutSuccess(MOAuth aAuth) {
        MOLog.info("authLogoutSuccess: " + aAuth.authUserId());
    }

    @Override
    public void authLogoutFailure(MOAuth aAuth, MOError aError) {

    }

    /**
     * The activity is dismissed first, then Plugin is told the login was cancelled.
     */
    private void onClose() {
        MOActivity aActivity = getActivity();
        aActivity.dismiss();

        Plugin aPlugin = Plugin.instance();
        aPlugin.cancelLogin();
    }

    private void onMO(boolean installed) {
        // nothing
    }

    private void onComm(boolean installed) {
        // nothing
    }

    private void onApp(boolean isMO) {
        // nothing
    }

    private void onJoin() {
        getActivity().state(JoinForm.class, true);
    }

    /**
     * Without a platform login listener, the attempt is only logged and dropped, and the user sees
     * no message.
     */
    private void login(String aName, String aPassword) {
        MOPlatform aPlatform = MOPlatform.instance();
        MOLoginListener aListener = aPlatform.getLoginListener();
        if (aListener == null) {
            MOLog.info("LoginForm.login: invalid listener");
        } else {
            Plugin aPlugin = Plugin.instance();
            aPlugin.login(getActivity(), aName, aPassword);
        }
    }

    /**
     * Guest login has the same rule: it runs only while MOPlatform holds a login listener, and
     * otherwise it is logged and dropped.
     */
    private void onGuest() {
        MOPlatform aPlatform = MOPlatform.instance();
        MOLoginListener aListener = aPlatform.getLoginListener();
        if (aListener == null) {
            MOLog.info("LoginForm.guestLogin: invalid listener");
        } else {
            Plugin aPlugin = Plugin.instance();
            aPlugin.guestLogin(getActivity());
        }
    }

    private void onSetting() {
        getActivity().state(SettingForm.class, true);
    }

    private void onFindPassword() {
        getActivity().state(FPForm.class, true);
    }

    private void onMore() {
        getActivity().state(TAListForm.class, true);
    }
}
