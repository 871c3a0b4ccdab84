package com.firebase.ui;

/**
 * Stand-in for the FirebaseUI model type (not served): an object read from a Firebase list that
 * remembers the key of its node.
 */
public interface FirebaseModel {
    String getFirebaseKey();

    void setFirebaseKey(String firebaseKey);
}
