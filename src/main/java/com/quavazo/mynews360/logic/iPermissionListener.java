/*
 * Callback receiving a success flag, a permission string and a request code.
 */
package com.quavazo.mynews360.logic;

public interface iPermissionListener
{
    void onComplete(final boolean success, final String permission, final int request_code);
}
