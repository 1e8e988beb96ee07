/*
 * Contract for a payment channel. It covers init and destroy with argument maps, forwarding of
 * activity results, product lookup, purchase of an MOOrder and consume. Each channel holds a trade
 * listener and a state listener through the getter and setter pairs.
 */
package com.caltanix.mosdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public interface MOBilling {
	String billingName();
	String billingChannel();
	boolean billingInit(Map<String,Object> aArg);
	void billingDestroy(Map<String,Object> aArg);
	boolean billingActivityResult(Context aCtx, int aRequestCode, int aResultCode, Intent aData);

	void requestProducts(Activity aAct, MOProduct[] aProducts);
	boolean canProcessPayments();
	boolean isProcessPayments();
	void purchase(Activity aAct, MOOrder aOrder);
	void consume();

	MOTradeListener getTradeListener();
	void setTradeListener(MOTradeListener aListener);
	StateListener getStateListener();
	void setStateListener(StateListener aListener);

	/**
	 * Methods come in start and end pairs for three steps: requesting products, buying and
	 * consuming. Each call passes the channel that raised it.
	 */
	interface StateListener {
		void startRequestProducts(MOBilling aBilling);
		void endRequestingProducts(MOBilling aBilling);
		void startBuyProduct(MOBilling aBilling);
		void endBuyProduct(MOBilling aBilling);
		void startConsume(MOBilling aBilling);
		void endConsume(MOBilling aBilling);
	}
}
