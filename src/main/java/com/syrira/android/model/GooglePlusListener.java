/*
 * Callbacks for login, logout, disconnect and revoked-access events.
 */
package com.syrira.android.model;

public interface GooglePlusListener {

    public void onLogin();

    public void onLogout();

    public void onDisconnect();

    public void onRevokeAccess();
}
