// Stand-in for the Facebook SDK: ShareContent, the common type of what is shared. Each kind
// describes itself in toString, which the stand-in dialogs carry and make post ids from.
package com.facebook.share.model;

public abstract class ShareContent {
}
