// Stand-in for the Facebook SDK: ShareLinkContent, a link with its title, description and image.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {
    private final String mTitle;
    private final String mDescription;
    private final Uri    mImageUrl;
    private final Uri    mContentUrl;

    private ShareLinkContent(Builder aBuilder) {
        mTitle       = aBuilder.mTitle;
        mDescription = aBuilder.mDescription;
        mImageUrl    = aBuilder.mImageUrl;
        mContentUrl  = aBuilder.mContentUrl;
    }

    @Override
    public String toString() {
        return "link " + mContentUrl + " title=" + mTitle + " description=" + mDescription + " image=" + mImageUrl;
    }

    public static final class Builder {
        private String mTitle;
        private String mDescription;
        private Uri    mImageUrl;
        private Uri    mContentUrl;

        public Builder setContentTitle(String aTitle) {
            mTitle = aTitle;
            return this;
        }

        public Builder setContentDescription(String aDescription) {
            mDescription = aDescription;
            return this;
        }

        public Builder setImageUrl(Uri aImageUrl) {
            mImageUrl = aImageUrl;
            return this;
        }

        public Builder setContentUrl(Uri aContentUrl) {
            mContentUrl = aContentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
