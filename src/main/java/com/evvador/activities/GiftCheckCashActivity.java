package com.evvador.activities;

/**
 * The gift-check cashing screen. Like the payment screens, it keeps the customer display out of
 * MyAppCompatActivity's splash presentation.
 */
public class GiftCheckCashActivity extends MyAppCompatActivity {
}
