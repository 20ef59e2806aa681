package com.evvador.activities;

/**
 * The payment screen of a web order. Like the other payment screens, it keeps the customer display
 * out of MyAppCompatActivity's splash presentation.
 */
public class TakeOrderPaymentActivity extends MyAppCompatActivity {
}
