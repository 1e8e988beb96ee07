/*
 * MOOrder holds the fixed details of one purchase (user, device, app, server, role, product, two
 * extra values and a callback URL) and turns them into a form-style key=value string through
 * toPostString. Channel, product identifier and locale are read from the MOProduct at
 * serialization time rather than stored on the order.
 */
package com.caltanix.mosdk;

public class MOOrder {

    private String  mID;
    private String  mUser;
    private String  mDevice;
    private String  mApp;
    private String  mServer;
    private String  mRole;
    private MOProduct mProduct;
    private String  mExtra1;
    private String  mExtra2;
    private String  mCallbackURL;

    public MOOrder(String aID, String aUser, String aDevice, String aApp, String aServer, String aRole, MOProduct aProduct, String aExtra1, String aExtra2, String aCallbackURL)
    {
        mID = aID;
        mUser       = aUser;
        mDevice     = aDevice;
        mApp        = aApp;
        mServer     = aServer;
        mRole       = aRole;
        mProduct    = aProduct;
        mExtra1     = aExtra1;
        mExtra2     = aExtra2;
        mCallbackURL  = aCallbackURL;
    }

    /**
     * Builds the body in a fixed key order: device, app, user, channel, product, locale, server,
     * role, extra1, extra2, cburl.
     */
    public String toPostString()
    {
        String aServer = mServer;
        String aRole = mRole;
        String aExtra1 = mExtra1;
        String aExtra2 = mExtra2;

        // Only non-empty values are passed to MOUtil.encodeURL; empty ones stay empty and still
        // appear as a bare key such as "&role=". A null field throws NullPointerException here.
        if (!aServer.isEmpty())
            aServer = MOUtil.encodeURL(aServer);
        if (!aRole.isEmpty())
            aRole = MOUtil.encodeURL(aRole);
        if (!aExtra1.isEmpty())
            aExtra1 = MOUtil.encodeURL(aExtra1);
        if (!aExtra2.isEmpty())
            aExtra2 = MOUtil.encodeURL(aExtra2);

        // mProduct must be non-null, since its getters are called directly.
        MOProduct aProduct = mProduct;
        String aChannel = aProduct.getType();
        String aId      = aProduct.getIdentifier();
        String aLocale  = aProduct.getLocale();

        StringBuilder aSb = new StringBuilder();
        aSb.append("device=");      aSb.append(mDevice);
        aSb.append("&app=");        aSb.append(mApp);
        aSb.append("&user=");       aSb.append(mUser);
        aSb.append("&channel=");    aSb.append(aChannel);
        aSb.append("&product=");    aSb.append(aId);
        aSb.append("&locale=");     aSb.append(aLocale);
        aSb.append("&server=");     aSb.append(aServer);
        aSb.append("&role=");       aSb.append(aRole);
        aSb.append("&extra1=");     aSb.append(aExtra1);
        aSb.append("&extra2=");     aSb.append(aExtra2);
        aSb.append("&cburl=");      aSb.append(mCallbackURL);

        String aString = aSb.toString();
        return aString;
    }

    /**
     * The ID is the only field that can be changed after construction.
     */
    public void setID(String aID){
        mID = aID;
    }

    public String getID() {
        return mID;
    }

    public String getUser() {
        return mUser;
    }

    public String getDevice() {
        return mDevice;
    }


    public String getApp() {
        return mApp;
    }

    public String getServer() {
        return mServer;
    }


    public String getRole() {
        return mRole;
    }


    public MOProduct getProduct() {
        return mProduct;
    }


    public String getExtra1() {
        return mExtra1;
    }


    public String getExtra2() {
        return mExtra2;
    }

    public String getCallbackURL() {
        return mCallbackURL;
    }

}
