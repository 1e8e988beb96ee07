// Stand-in for the Facebook SDK: Sharer and the Result of a share.
package com.facebook.share;

public interface Sharer {
    class Result {
        private final String mPostId;

        public Result(String aPostId) {
            mPostId = aPostId;
        }

        public String getPostId() {
            return mPostId;
        }
    }
}
