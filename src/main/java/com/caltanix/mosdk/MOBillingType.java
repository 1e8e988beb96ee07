/*
 * Enumerates three payment channels, each paired with a code string returned by getMOBillingType.
 */
package com.caltanix.mosdk;

/**
 * billing channel type.
 *
 */
public enum MOBillingType {
    /** Paypal */
    Paypal("paypal"),
    /** Mol */
    Mol("mol"),
    /** Mycard */
    Mycard("mycard");

    /**
     * Fixed at construction. In all three constants it is the lowercase form of the constant's
     * name.
     */
    private final String billingType;

    MOBillingType(String aType){
        billingType=aType;
    }

    public String getMOBillingType(){
        return billingType;
    }
}
