/*
 * Stand-in for the app-update library's listener (com.azhon:appupdate isn't served by the registry).
 */
package com.azhon.appupdate.listener;

public interface OnButtonClickListener {
    int UPDATE = 0;
    int CANCEL = 1;

    void onButtonClick(int id);
}
