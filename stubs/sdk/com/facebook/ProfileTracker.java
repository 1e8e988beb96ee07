// Stand-in for the Facebook SDK: ProfileTracker, used as a type only.
package com.facebook;

public abstract class ProfileTracker {
}
