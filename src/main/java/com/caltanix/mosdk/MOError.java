/*
 * Defines the SDK's numeric error codes and an MOError type that carries one code with a message.
 * Codes are grouped by range: 1001xx for network, data, argument and client problems, 2001xx for
 * user and token state, 3001xx for general billing, 3003xx and 3004xx for specific channels, and
 * 500200 for a failure reported by the server. MOERROR_OK is 0. Because MOError extends Error, it
 * is unchecked and is not caught by catch (Exception).
 */
package com.caltanix.mosdk;

public class MOError extends Error
{
    //
    // error codes for MOSDK
    //
    public final static int MOERROR_OK     = 0;
    //network
    public final static int MOERROR_NETWORK_ERROR = 100100;
    public final static int MOERROR_DATA_ERROR = 100101;
    public final static int MOERROR_INTERNAL_ERROR = 100102;
    public final static int MOERROR_ARGS_ERROR = 100103;
    public final static int MOERROR_CLIENT_ERROR = 100104;
    public final static int MOERROR_UI_RESP_ERROR = 100105;
    //user
    public final static int MOERROR_USER_NO_LOGIN = 200100;
    public final static int MOERROR_USER_RE_LOGIN = 200101;
    public final static int MOERROR_AUTH_FAIL = 200102;
    public final static int MOERROR_TOKEN_CANCELLED = 200103;
    public final static int MOERROR_TOKEN_INVALID = 200104;
    public final static int MOERROR_TOKEN_EXPIRED = 200105;
    //billing
    public final static int MOERROR_PRODUCT_INVALID = 300100;
    public final static int MOERROR_REQUEST_PRODUCTS_FAIL = 300101;
    public final static int MOERROR_IAP_IS_DISABLED = 300102;
    public final static int MOERROR_PROCESSING_PAYMENTS = 300103;
    public final static int MOERROR_CREATE_ORDER_FAIL = 300104;
    public final static int MOERROR_COMPLETE_ORDER_FAIL = 300105;
    public final static int MOERROR_BILLING_CANCELLED = 300106;
    public final static int MOERROR_BILLING_ERROR = 300107;
    //mycard
    public final static int MOERROR_MYCARD_CANCELLED = 300401;
    public final static int MOERROR_MYCARD_BILLING_ERROR = 300402;
    public final static int MOERROR_MYCARD_INGAME_ERROR = 300403;
    public final static int MOERROR_MYCARD_MEMBER_ERROR = 300404;
    //onestore
    public final static int MOERROR_ONESTORE_BILLING_ERROR = 300405;
    public final static int MOERROR_ONESTORE_REQUEST_ERROR = 300406;
    //mol
    public final static int MOERROR_MOL_BILLING_ERROR = 300407;
    //google
    public final static int MOERROR_GOOGLE_IAB_DISCONNECTED = 300301;
    public final static int MOERROR_GOOGLE_IAB_CANCELLED = 300302;
    public final static int MOERROR_GOOGLE_IAB_ERROR = 300303;

    //server
    public final static int MOERROR_SERVER_RET_ERROR = 500200;

    private static final long serialVersionUID	= 1L;

    /**
     * A null message is stored as "". Since getMessage is overridden to return mMessage, it never
     * returns null, even though super receives no message.
     */
    public MOError(int aCode, String aMessage)
    {
        super();
        aMessage = aMessage == null ? "" : aMessage; 
        mCode    = aCode;
        mMessage = aMessage;
    }
    
    public String toString()
    {
        // E.g. new MOError(MOERROR_NETWORK_ERROR, null) prints "MOError: 100100|".
        return "MOError: " + mCode + "|" + mMessage;
    }

    public int getCode()
    {
        return mCode;
    }

    public String getMessage()
    {
        return mMessage;
    }
    
    /**
     * Set only in the constructor and without setters, so code and message stay fixed for the
     * object's life.
     */
    private int mCode;
    private String mMessage;

}
