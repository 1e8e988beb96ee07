// Stand-in for the Facebook SDK: SharePhotoContent, photos to share.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent extends ShareContent {
    private final List<SharePhoto> mPhotos;

    private SharePhotoContent(List<SharePhoto> aPhotos) {
        mPhotos = aPhotos;
    }

    @Override
    public String toString() {
        return "photos " + mPhotos;
    }

    public static final class Builder {
        private List<SharePhoto> mPhotos = new ArrayList<SharePhoto>();

        /**
         * A null list throws here; the SDK's builder treats it as empty.
         */
        public Builder setPhotos(List<SharePhoto> aPhotos) {
            mPhotos = new ArrayList<SharePhoto>(aPhotos);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(mPhotos);
        }
    }
}
