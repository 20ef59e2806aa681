/*
 * Key of the activated-country code array in the saved JSON.
 */
package com.evvador.dialogs

const val LIST_COUNTRY = "list_country"
