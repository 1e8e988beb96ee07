// Stand-in for the Facebook SDK: GraphResponse, the raw JSON of a graph answer.
package com.facebook;

public class GraphResponse {
    private final String mRaw;

    GraphResponse(String aRaw) {
        mRaw = aRaw;
    }

    public String getRawResponse() {
        return mRaw;
    }
}
