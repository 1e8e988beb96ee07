// Stand-in for the Facebook SDK: GameRequestContent, a game request's title, message and
// recipients ("to", ids separated by commas).
package com.facebook.share.model;

public final class GameRequestContent {
    private final String mTitle;
    private final String mMessage;
    private final String mTo;

    private GameRequestContent(Builder aBuilder) {
        mTitle   = aBuilder.mTitle;
        mMessage = aBuilder.mMessage;
        mTo      = aBuilder.mTo;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getTo() {
        return mTo;
    }

    public static final class Builder {
        private String mTitle;
        private String mMessage;
        private String mTo;

        public Builder setTitle(String aTitle) {
            mTitle = aTitle;
            return this;
        }

        public Builder setMessage(String aMessage) {
            mMessage = aMessage;
            return this;
        }

        public Builder setTo(String aTo) {
            mTo = aTo;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
