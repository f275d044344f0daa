/*
 * Stand-in for Firebase's InstanceIdResult (Firebase builds that fit the support library are not
 * served here): what the instance-id task hands over, the member the app calls.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
