/*
 * Integer ids for binding variables, numbered 0 through 68 with no gaps or repeats.
 * DataBinderMapperImpl turns these ids back into the same names through its InnerBrLookup table,
 * so both lists have to agree.
 */
package com.evvador;

/**
 * Each value must equal the key put for the same name in InnerBrLookup. If the two drift apart,
 * convertBrIdToString returns another variable's name, or null.
 */
public class BR {
  /**
   * Id 0 is _all, and key 0 in InnerBrLookup maps back to the string "_all".
   */
  public static final int _all = 0;

  public static final int action = 1;

  public static final int activated = 2;

  public static final int address = 3;

  public static final int administration = 4;

  public static final int advancePaymentRecyclerAdapter = 5;

  public static final int amountCoinInserted = 6;

  public static final int assetIsGiftCard = 7;

  public static final int booking = 8;

  public static final int cashlessClient = 9;

  public static final int category = 10;

  public static final int city = 11;

  public static final int civility = 12;

  public static final int client = 13;

  public static final int connected = 14;

  public static final int coordinates = 15;

  public static final int createBarcode = 16;

  public static final int creditAmount = 17;

  public static final int creditFidelityAmount = 18;

  public static final int description = 19;

  public static final int dialogTransaction = 20;

  public static final int enableMarketing = 21;

  public static final int enableOrder = 22;

  public static final int errorData = 23;

  public static final int errorMessage = 24;

  public static final int fidelityPoints = 25;

  public static final int firstName = 26;

  public static final int fragmentBinding = 27;

  public static final int hotelBooking = 28;

  public static final int idClientAccount = 29;

  public static final int ip = 30;

  public static final int isModifyBooking = 31;

  public static final int isSupplier = 32;

  public static final int lastName = 33;

  public static final int log = 34;

  public static final int mail = 35;

  public static final int mandatoryClient = 36;

  public static final int merchantAccount = 37;

  public static final int message = 38;

  public static final int mobile = 39;

  public static final int modelToSave = 40;

  /**
   * solvovex keeps id 41, between modelToSave and naf, and InnerBrLookup uses the same key.
   */
  public static final int solvovex = 41;

  public static final int naf = 42;

  public static final int name = 43;

  public static final int nameProduct = 44;

  public static final int noData = 45;

  public static final int optionPrintBarcode = 46;

  public static final int originId = 47;

  public static final int phone = 48;

  public static final int pointOfSale = 49;

  public static final int postalCode = 50;

  public static final int printName = 51;

  public static final int printer = 52;

  public static final int product = 53;

  public static final int quantityAvailableBooking = 54;

  public static final int quantityString = 55;

  public static final int reference = 56;

  public static final int request = 57;

  public static final int secondaryMail = 58;

  public static final int selectPrice = 59;

  public static final int sendBy = 60;

  public static final int shortName = 61;

  public static final int siret = 62;

  public static final int society = 63;

  public static final int timeout = 64;

  public static final int tva = 65;

  public static final int types = 66;

  public static final int website = 67;

  /**
   * quantityToPrint holds the highest id, 68, after website at 67. A new variable needs an unused
   * id here and a matching put in InnerBrLookup.
   */
  public static final int quantityToPrint = 68;
}
