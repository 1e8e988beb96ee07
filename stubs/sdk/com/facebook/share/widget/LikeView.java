// Stand-in for the Facebook SDK: LikeView, a button that likes the object it is set to and tells
// its listener (liked, like count); a second click takes the like back. The stand-in knows only
// this user's like, so the count is 1 or 0.
package com.facebook.share.widget;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

public class LikeView extends Button {
    public enum HorizontalAlignment {
        LEFT
    }

    public enum AuxiliaryViewPosition {
        INLINE
    }

    public enum ObjectType {
        PAGE
    }

    public interface OnCaltanixListener {
        void onComplete(boolean aLiked, String aLikeCount);
    }

    private OnCaltanixListener mListener;
    private String             mObjectId;
    private boolean            mLiked;

    public LikeView(Context aContext) {
        super(aContext);
        setText("Like");
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                mLiked = !mLiked;
                setText(mLiked ? "Liked" : "Like");
                Log.i("LikeView", (mLiked ? "like " : "unlike ") + mObjectId);
                if(mListener != null) {
                    mListener.onComplete(mLiked, mLiked ? "1" : "0");
                }
            }
        });
    }

    public void setCaltanixListener(OnCaltanixListener aListener) {
        mListener = aListener;
    }

    public void setHorizontalAlignment(HorizontalAlignment aAlignment) {
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    /**
     * The stand-in shows no auxiliary view (count or social sentence), so there is nothing to place.
     */
    public void setAuxiliaryViewPosition(AuxiliaryViewPosition aPosition) {
    }

    /**
     * The type is ignored here; the SDK uses it to find the object.
     */
    public void setObjectIdAndType(String aObjectId, ObjectType aType) {
        mObjectId = aObjectId;
    }
}
