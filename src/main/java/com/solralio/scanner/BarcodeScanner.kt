/*
 * Declares an empty BarcodeScanner class with no members or behavior.
 */
package com.solralio.scanner

class BarcodeScanner
