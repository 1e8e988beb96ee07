/*
 * Receives the success or failure of product queries, purchases and consumption; successes carry
 * products or a result map, and failures carry a MOError.
 */
package com.caltanix.mosdk;

import java.util.Map;

public interface MOTradeListener {
    void requestProductsSuccess(MOProduct[] aProducts);
    void requestProductsFailure(MOError aError);

    void buyProductSuccess(Map<String, Object> aReturn);
    void buyProductFailure(MOError aError);

    void consumeSuccess(Map<String, Object> aReturn);
    void consumeFailure(MOError aError);
}
