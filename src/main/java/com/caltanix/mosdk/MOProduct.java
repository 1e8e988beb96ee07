/*
 * Holds one purchasable product's store type, locale, display text, price and internal number. All
 * fields are set in the constructor, and only the type can be changed afterwards. The price is
 * kept as a formatted string and as an amount in micros, and the micros amount is turned into a
 * float on request.
 */
package com.caltanix.mosdk;

public class MOProduct {
    public static final String TYPE_IOS = "ios"; // ios store
    public static final String TYPE_ONESTORE = "onestore"; // onestore store
    public static final String TYPE_GP = "gp"; // google play store
    public static final String TYPE_PAYPAL = "paypal"; // paypal
    public static final String TYPE_MYCARD = "mycard"; // mycard
    public static final String TYPE_MOL = "mol"; // mol

    public static final String TYPE_TEST = "test"; // test
    public static final float EX_MC_PT_USD = 0.032f;

    private String mIdentifier;
    private String mType;
    private String mLocale;
    private String mName;
    private String mDescription;

    private String mPrice;
    private String mCurrencyCode;
    private String mCurrencySymbol;
    private long mPriceAmountMicros;

    private String mInternalNumber;

    public MOProduct(String aId, String aType, String aLocale, String aName, String aDesc, String aPrice, String aCurrencyCode, String aCurrencySymbol, Long aPriceAmountMicros, String aInternalNumber) {
        // A null or empty locale defaults to "zh-Hant".
        String locale = (null == aLocale || aLocale.isEmpty()) ? "zh-Hant" : aLocale;

        this.mIdentifier = aId;
        this.mType = aType;
        this.mLocale = locale;
        this.mName = aName;
        this.mDescription = aDesc;

        this.mPrice = aPrice;
        this.mCurrencyCode = aCurrencyCode;
        this.mCurrencySymbol = aCurrencySymbol;
        // The boxed Long is unboxed here, so a null amount throws NullPointerException.
        this.mPriceAmountMicros = aPriceAmountMicros;

        this.mInternalNumber = aInternalNumber;
    }

    /**
     * Returns true for every product.
     */
    public boolean isEnabled() {
        return true;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getLocale() {
        return mLocale;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getCurrencySymbol() {
        return mCurrencySymbol;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    /**
     * Divides micros by one million, so 1990000 becomes 1.99f within float precision.
     */
    public float getFloatPrice() {
        return (float) mPriceAmountMicros / 1000000;
    }

    public String getInternalNumber() {
        return mInternalNumber;
    }
}
