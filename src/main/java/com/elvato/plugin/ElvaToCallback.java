/*
 * Receives a user's credit count as an int and a string response from sending user data.
 */
package com.elvato.plugin;

public interface ElvaToCallback {
     void updateUserCredits(int credits);
     void onSendUserDataResponse(String cb);
}
