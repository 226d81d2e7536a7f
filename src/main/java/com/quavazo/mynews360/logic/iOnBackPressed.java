/*
 * Callback receiving a result code and a request code.
 */
package com.quavazo.mynews360.logic;

public interface iOnBackPressed
{
    void onBackPressed(final int resultCode, final int requestCode);
}
