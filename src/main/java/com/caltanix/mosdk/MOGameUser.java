package com.caltanix.mosdk;

/**
 * game user.
 */
public class MOGameUser
{
    /**
     * constructor
     * @param aUserId user id
     * @param aServerId server id
     * @param aLocale locale
     */
    public MOGameUser(String aUserId, String aServerId, String aLocale)
    {
        // The short constructor sets extra to "" rather than null.
        mUserId   = aUserId;
        mServerId = aServerId;
        mLocale   = aLocale;
        mExtra    = "";
    }

    /**
     * constructor
     * @param aUserId user id
     * @param aServerId server id
     * @param aLocale locale
     * @param aExtra extra
     */
    public MOGameUser(String aUserId, String aServerId, String aLocale, String aExtra)
    {
        mUserId   = aUserId;
        mServerId = aServerId;
        mLocale   = aLocale;
        // aExtra is stored as given and may be null, unlike the short constructor.
        mExtra    = aExtra;        
    }

    /**
     * setUserId
     * @param aUserId user id
     */
    public void setUserId(String aUserId)
    {
        mUserId   = aUserId;
    }

    /**
     * getUserId
     * @return user id
     */
    public String getUserId()
    {
        return mUserId;
    }

    /**
     * setServerId
     * @param aServerId server id
     */
    public void setServerId(String aServerId)
    {
        mServerId = aServerId;
    }

    /**
     * getServerId
     * @return mServerId server id
     */
    public String getServerId()
    {
        return mServerId;
    }

    /**
     * set Locale
     * @param aLocale locale
     */
    public void setLocale(String aLocale)
    {
        this.mLocale = aLocale;
    }

    /**
     * getLocale
     * @return Locale
     */
    public String getLocale()
    {
        return mLocale;
    }
    
    /**
     * setExtra
     * @param aExtra extra
     */
    public void setExtra(String aExtra)
    {
        mExtra = aExtra;
    }

    /**
     * getExtra
     * @return extra
     */
    public String getExtra()
    {
        return mExtra;
    }

    private String mUserId;
    private String mServerId;
    private String mLocale;
    private String mExtra;
}
