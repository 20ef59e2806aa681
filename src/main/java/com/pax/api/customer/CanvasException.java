package com.pax.api.customer;

import com.pax.api.BaseException;

/**
 * The type Canvas exception.
 */
public class CanvasException extends BaseException{

   /**
    * The constant ERROR_UNSUPPORTED_ENCODING.
    */
   public static final byte ERROR_UNSUPPORTED_ENCODING = 0x61;

   /**
    * The constant DEVICE_BUSY.
    */
   public static final byte DEVICE_BUSY          = 1;
   /**
    * The constant OUT_OF_PAPER.
    */
   public static final byte OUT_OF_PAPER         = 2;
   /**
    * The constant DATA_PACKET_ERROR.
    */
   public static final byte DATA_PACKET_ERROR    = 3;

   /**
    * The constant CANVAS_PROBLEMS.
    */
   public static final byte CANVAS_PROBLEMS      = 4;

   /**
    * The constant PRINTER_OVER_HEATING.
    */
   public static final byte PRINTER_OVER_HEATING = 8;

   /**
    * The constant LOW_VOLTAGE.
    */
   public static final byte LOW_VOLTAGE = 9;

   /**
    * The constant FONT_NOT_EXIST.
    */
   public static final byte FONT_NOT_EXIST = 16;

   /**
    * The constant FONT_FORMAT_ERR.
    */
   public static final byte FONT_FORMAT_ERR = 21;

   /**
    * The constant NOT_OPEN.
    */
   public static final byte NOT_OPEN             = (byte) 0xa0;

   /**
    * The constant PACKAGE_TOO_LONG.
    */
   public static final byte PACKAGE_TOO_LONG             = (byte) 0xfe;

   /**
    * The constant DRAW_UNFINISHED.
    */
   public static final byte DRAW_UNFINISHED      = (byte)0xf0;

    /**
     * The constant LACK_OF_FONT.
     */
    public static final byte LACK_OF_FONT      = (byte) 0xfc;

   /**
    * The constant serialVersionUID.
    */
   private static final long serialVersionUID    = 1L;

   /**
    * The Exception code.
    */
   public byte exceptionCode;

   /**
    * Instantiates a new Canvas exception.
    *
    * @param msg the msg
    */
   public CanvasException(String msg) {
      super(msg);
      // Code 99 is the one searchMessage describes as an RPC I/O error; the message text is kept
      // as given.
      exceptionCode = (byte) 99;

   }

   /**
    * Instantiates a new Canvas exception.
    *
    * @param code the code
    */
   public CanvasException(byte code) {
      super(searchMessage(code));
      exceptionCode = code;
   }

   /**
    * Gets canvas exception.
    *
    * @param msg the msg
    * @return the canvas exception
    */
   protected static CanvasException getCanvasException(String msg) {
      byte code = (byte) searchMessage(msg);
      // The message is rebuilt from the code, so the caller's text is not kept.
      msg = searchMessage(code);
      // The String constructor sets code 99, so the real code has to be assigned after
      // construction.
      CanvasException canvasExceptionFile = new CanvasException(msg);
      canvasExceptionFile.exceptionCode = code;
      return canvasExceptionFile;
   }

   /**
    * Instantiates a new Canvas exception.
    *
    * @param code the code
    * @param msg  the msg
    */
   public CanvasException(byte code, String msg) {
      // Neither value is looked up, so code and message need not agree with searchMessage.
      super(msg);
      this.exceptionCode = code;
   }

   private static String searchMessage(byte type) {
      // Bytes are signed, so codes without a case show as signed decimals: LOW_VOLTAGE gives "9"
      // and 0xA1 gives "-95".
      String msg = "" + (int) type;
      switch (type) {
         case ERROR_UNSUPPORTED_ENCODING:
            msg = "Unsupported encoding";
            break;
         case 98:
            msg = "parameter cannot be null";
            break;

         case 99:
            msg = "RPC I/O error";
            break;

         case 100:
            msg = "Not Support for this device";
            break;

         // Constants above 0x7F are cast to byte, so this label is -96 and matches codes passed as
         // (byte) 0xa0.
         case NOT_OPEN:
            msg = "Canvas has not open";
            break;

         case PACKAGE_TOO_LONG:
            msg = "Data package is too long.";
            break;
         case FONT_NOT_EXIST:
            msg = "Font is not exist";
            break;
         case FONT_FORMAT_ERR:
            msg = "Font name format error";
            break;
         case DRAW_UNFINISHED:
            msg = "Draw unfinished";
            break;
          case LACK_OF_FONT:
              msg = "Lack of font";
              break;
         case DEVICE_BUSY:
            msg = "Device busy";
            break;

         case OUT_OF_PAPER:
            msg = "Out of paper";
            break;

         case DATA_PACKET_ERROR:
            msg = "The format of print data packet error";
            break;

         case CANVAS_PROBLEMS:
            msg = "Canvas is already open rr Device problems ";
            break;

         case PRINTER_OVER_HEATING:
            msg = "Printer over heating";
            break;

         default:
            break;
      }
      return msg;
   }
}
