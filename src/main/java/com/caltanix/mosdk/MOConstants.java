/*
 * Collects the string keys and fixed values shared across the SDK: plugin and auth identifiers,
 * locale tags, signing types, "arg." keys for argument maps, "mosdk_" configuration keys, upgrade
 * types, event names and per-plugin settings. Interface fields are implicitly public static final,
 * so these String constants are inlined into callers at compile time. Changing a value therefore
 * needs every user recompiled. At run time only the string values count.
 */
package com.caltanix.mosdk;

public interface MOConstants {
    //
    // pluginIds
    //
    String PLUGIN_ID_TEST              = "com.caltanix.mosdk.test.Plugin";
    /**
     * Each value has the form of a fully qualified class name: a package name followed by
     * ".Plugin".
     */
    String PLUGIN_ID_MOL               = "com.caltanix.mosdk.mol.Plugin";
    String PLUGIN_ID_PAYPAL            = "com.caltanix.mosdk.paypal.Plugin";
    String PLUGIN_ID_ONESTORE          = "com.caltanix.mosdk.onestore.Plugin";
    String PLUGIN_ID_CALTANIX            = "com.caltanix.mosdk.caltanix.Plugin";
    String PLUGIN_ID_FACEBOOK          = "com.caltanix.mosdk.facebook.Plugin";
    String PLUGIN_ID_KAKAO             = "com.caltanix.mosdk.kakao.Plugin";
    String PLUGIN_ID_GOOGLE            = "com.caltanix.mosdk.google.Plugin";
    String PLUGIN_ID_MYCARD            = "com.caltanix.mosdk.mycard.Plugin";
    String PLUGIN_ID_IGAWORKS          = "com.caltanix.mosdk.igaworks.Plugin";
    String PLUGIN_ID_APPS_FLYER        = "com.caltanix.mosdk.appsflyer.Plugin";
    String PLUGIN_ID_TALKING_DATA      = "com.caltanix.mosdk.talkingdata.Plugin";
    String PLUGIN_ID_PARTY_TRACE       = "com.caltanix.mosdk.partytrack.Plugin";
    String PLUGIN_ID_CAFE              = "com.caltanix.mosdk.cafe.Plugin";

    //
    // supported auth
    //
    String AUTH_ID_CALTANIX              = "auth.caltanix";
    /**
     * Auth identifiers share the "auth." prefix followed by a lowercase provider word.
     */
    String AUTH_ID_GOOGLE              = "auth.google";
    String AUTH_ID_FACEBOOK            = "auth.facebook";

    //
    // user language/locale
    //
    String LOCALE_ZH_HANS              = "zh-Hans";
    /**
     * Tags in the BCP 47 style of language plus script or region subtag; e.g. "zh-Hant" is Chinese
     * in Traditional script and "ko-KR" is Korean as used in Korea.
     */
    String LOCALE_ZH_HANT              = "zh-Hant";
    String LOCALE_EN                   = "en";
    String LOCALE_KO_KR                = "ko-KR";


    /**
     * Lowercase names of the two signing methods, an MD5 digest and an RSA signature.
     */
    String SIGN_TYPE_MD5               = "md5";
    String SIGN_TYPE_RSA               = "rsa";

    //
    //common
    //
    String ARG_URL                     = "arg.url";
    /**
     * Keys for Map<String,Object> argument maps, of the shape taken by MOAuth.authInit, authLogin
     * and MOBilling.billingInit. The "arg." namespace keeps them apart from the "mosdk_"
     * configuration keys below.
     */
    String ARG_HOST                    = "arg.host";
    String ARG_PORT                    = "arg.port";
    String ARG_CONTEXT                 = "arg.context";
    String ARG_APPLICATION             = "arg.application";
    String ARG_ACTIVITY                = "arg.activity";
    String ARG_FRAGMENT_ACTIVITY       = "arg.fragment.activity";
    String ARG_CLASS                   = "arg.class";
    String ARG_AUTO                    = "arg.auto";
    String ARG_RETURN                  = "arg.return";
    String ARG_VALUE                   = "arg.value";
    /**
     * ARG_I0 through ARG_I9 are ten numbered slots, "arg.i0" to "arg.i9", whose key text carries
     * no meaning beyond the number.
     */
    String ARG_I0                      = "arg.i0";
    String ARG_I1                      = "arg.i1";
    String ARG_I2                      = "arg.i2";
    String ARG_I3                      = "arg.i3";
    String ARG_I4                      = "arg.i4";
    String ARG_I5                      = "arg.i5";
    String ARG_I6                      = "arg.i6";
    String ARG_I7                      = "arg.i7";
    String ARG_I8                      = "arg.i8";
    String ARG_I9                      = "arg.i9";
    String ARG_EXTRA_1                 = "arg.extra.1";
    String ARG_EXTRA_2                 = "arg.extra.2";
    String ARG_PLUGINS                 = "arg.plugins";
    /**
     * ARG_PLUGIN differs from ARG_PLUGINS only by the trailing "s", so a slip between them reads a
     * different map entry without error.
     */
    String ARG_PLUGIN                  = "arg.plugin";
    String ARG_CHANNEL                 = "arg.channel";
    String ARG_LISTENER                = "arg.listener";
    String ARG_AUTH_LISTENER           = "arg.auth.listener";
    String ARG_INFO                    = "arg.info";
    String ARG_PRODUCT                 = "arg.product";
    String ARG_ORDER                   = "arg.order";
    String ARG_SERVER                  = "arg.server";
    String ARG_ROLE                    = "arg.role";
    String ARG_USER                    = "arg.user";
    String ARG_PARAMS                  = "arg.params";
    String ARG_USER_ID                 = "arg.user.id";
    String ARG_USER_NAME               = "arg.user.name";
    String ARG_PLACE                   = "arg.place";
    String ARG_PROGRESS                = "arg.progress";
    String ARG_CLOSABLE                = "arg.closable";
    String ARG_PERMISSIONS             = "arg.permissions";
    //
    // mosdk configurations
    //
    String MO_SCHEME                   = "caltanix";
    String MO_PACKAGE_NAME             = "com.caltanix.mo";

    /**
     * Configuration keys carry the "mosdk_" prefix. MOBaseHttp reads APP_NAME through
     * MOPlatform.getValue and sends the result as the appid field of every request.
     */
    String APP_NAME                    = "mosdk_app_name";
    String APP_KEY                     = "mosdk_app_key";
    String APP_SCREEN_MODIFIERS        = "mosdk_app_screen_modifiers";
    String MO_ICON_VISIABLE            = "mosdk_mo_icon_visiable";
    String APP_UPGRADE_FORCED          = "mosdk_app_upgrade_forced";
    String APP_UPGRADE_TYPE            = "mosdk_app_upgrade_type";
    String APP_UPGRADE_LINK            = "mosdk_app_upgrade_link";
    /**
     * Unlike the "mosdk_" keys around them, these three are bare words, the form of a value rather
     * than a key.
     */
    String UPGRADE_TYPE_MARKET         = "market";
    String UPGRADE_TYPE_WEB            = "web";
    String UPGRADE_TYPE_PACKAGE        = "package";

    /**
     * The value, not the constant's name, is the actual text. For example, EVENT_PLATFORM_LOGINED
     * holds "event.platform.billing.logined" and EVENT_PLATFORM_PURCHASE holds
     * "event.platform.purcharse". Code matching events by text must use these exact strings.
     */
    String EVENT_PLATFORM_USER         ="event.platform.user";
    String EVENT_PLATFORM_PRODUCTS     ="event.platform.products";
    String EVENT_PLATFORM_PURCHASE     ="event.platform.purcharse";
    String EVENT_PLATFORM_BILLING_START="event.platform.billing.start";
    String EVENT_PLATFORM_BILLING_END  ="event.platform.billing.end";
    String EVENT_PLATFORM_LOGIN        ="event.platform.login";
    String EVENT_PLATFORM_LOGINED      ="event.platform.billing.logined";
    String EVENT_PLATFORM_LOGOUT       ="event.platform.logout";
    String EVENT_PLATFORM_LOGOUTED     ="event.platform.billing.logouted";
    String EVENT_PLATFORM_UC_LOGO      ="event.platform.uc.logo";
    String EVENT_PLATFORM_UC			 ="event.platform.uc";
    String EVENT_PLATFORM_PAYMENTLIST  = "event.platform.paymentlist";

    /**
     * Host and port are stored under separate keys, which fits MOBaseHttp.init taking them as
     * separate arguments.
     */
    String ARG_MOSDK_LOCALE            = "mosdk_locale";
    String ARG_MOSDK_LOGIN_HOST        = "mosdk_login_host";
    String ARG_MOSDK_LOGIN_PORT        = "mosdk_login_port";
    String ARG_MOSDK_PAY_HOST          = "mosdk_pay_host";
    String ARG_MOSDK_PAY_PORT          = "mosdk_pay_port";
    String ARG_MOSDK_AAS_CHANNEL       = "mosdk_aas_channel";
    String ARG_MOSDK_AAS_LINK          = "mosdk_aas_link";
    String ARG_MOSDK_TERMS_URL1        = "mosdk_terms_url1";
    String ARG_MOSDK_TERMS_URL2        = "mosdk_terms_url2";
    String ARG_MOSDK_PLUGINS           = "mosdk_plugins";

    /**
     * Per-plugin settings follow the pattern "mosdk_" plus the plugin word plus the setting name.
     */
    String APPSFLYER_APP_ID            = "mosdk_appsflyer_app_id";
    String APPSFLYER_APP_KEY           = "mosdk_appsflyer_app_key";
    String TALKINGDATA_APP_ID          = "mosdk_talkingdata_app_id";
    String PARTYTRACK_DEBUG            = "mosdk_partytrack_debug";
    String PARTYTRACK_APP_ID           = "mosdk_partytrack_app_id";
    String PARTYTRACK_APP_KEY          = "mosdk_partytrack_app_key";

    //
    // google iab configurations
    //
    String GOOGLE_AUTH_ENABLED         = "mosdk_google_auth_enabled";
    /**
     * This is the name under which the public key is looked up, not the key itself.
     */
    String GOOGLE_IAB_PUBLIC_KEY       = "mosdk_google_iab_public_key";

    //
    // Pay Part configurations
    //
    String BILLING_CHANNEL             = "mosdk_billing_channel";

    //
    // mol billing plugin configurations
    //
    String MOL_APP_ID                  = "mosdk_mol_app_id";
    String MOL_APP_KEY                 = "mosdk_mol_app_key";

    //
    //onestore billing plugin configuration
    //
    String ONESTORE_APP_ID    = "mosdk_onestore_app_id";

    //
    // Paypal plugin configuration
    //
    String PAYPAL_CLIENT_ID   = "mosdk_paypal_client_id";
    String PAYPAL_MERCHANT    = "mosdk_paypal_merchant";

    //
    // facebook plugin configurations
    //
    String FACEBOOK_APP_ID             = "mosdk_facebook_app_id";
    String FACEBOOK_APP_NAME           = "mosdk_facebook_app_name";
    String FACEBOOK_APP_LINK           = "mosdk_facebook_app_link";
    String FACEBOOK_APP_SCHEME         = "mosdk_facebook_app_scheme";
    String FACEBOOK_SHARE_MSG          = "mosdk_facebook_share_msg";
    String FACEBOOK_SHARE_TITLE        = "mosdk_facebook_share_title";
    String FACEBOOK_SHARE_IMG          = "mosdk_facebook_share_img";
    String FACEBOOK_SHARE_URL          = "mosdk_facebook_share_url";
    String FACEBOOK_INVITE_MSG         = "mosdk_facebook_invite_msg";
    String FACEBOOK_INVITE_TITLE       = "mosdk_facebook_invite_title";
    String FACEBOOK_PERMISSIONS        = "mosdk_facebook_permissions";
}
