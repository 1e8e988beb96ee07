// Stand-in for the Facebook SDK: SharePhoto, one bitmap to share.
package com.facebook.share.model;

import android.graphics.Bitmap;

public final class SharePhoto {
    private final Bitmap mBitmap;

    private SharePhoto(Bitmap aBitmap) {
        mBitmap = aBitmap;
    }

    @Override
    public String toString() {
        return (mBitmap == null) ? "photo" : ("photo " + mBitmap.getWidth() + "x" + mBitmap.getHeight());
    }

    public static final class Builder {
        private Bitmap mBitmap;

        public Builder setBitmap(Bitmap aBitmap) {
            mBitmap = aBitmap;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(mBitmap);
        }
    }
}
