/*
 * Offers a getUpdate method that returns without doing anything when called.
 */
package com.global;

public class UpdateApp {

    public void getUpdate() {
    }
}
