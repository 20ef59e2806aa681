package com.pax.api;

/**
 * The Exception Class of File Operate.
 */
public class FileOperateException extends BaseException {

    private static final long serialVersionUID = 1L;

    public byte exceptionCode;

    /**
     * Constructor
     * @param message Error message
     */
    public FileOperateException(String message) {
        // The caller's text is only classified and never kept. The message becomes the table text
        // for 0x63, or for 0x64 when the text reads as not-supported.
        super(searchMessageStr(message));
        exceptionCode = (byte) 0x63;//RPC I/O Exception
        
        // This must pick the same code as searchMessageStr, or the code and the message would
        // disagree.
        if (isNoSupportMessage(message)) {
            exceptionCode = (byte) 0x64;
        }
    }
    /**
     * Constructor
     * @param e Code of exception
     */
    public FileOperateException(byte e) {
        // The message is looked up in the table. An unknown code yields its decimal text.
        super(searchMessage(e));
        exceptionCode = e;
    }
    /**
     * Constructor
     * @param e Code of exception
     * @param message Error message
     */
    public FileOperateException(byte e, String message) {
        super(message);
        exceptionCode = e;
    }

    /**
     * Device codes 0x01 to 0x0D and FTO_RET codes -1 to -14 share one signed byte without overlap.
     * In that byte, -1 is 0xff.
     */
    public static final byte FILE_EXIST = 0x01;            //Open as O_CREATE method if the file exist.
    public static final byte FILE_NOEXIST = 0x02;          //File does not exist.
    public static final byte MEM_OVERFLOW = 0x03;          //No enough space 
    public static final byte TOO_MANY_FILES = 0x04;        //Too many file handles, over 255, Can not create new files.
    public static final byte INVALID_FILEID = 0x05;        //Invalid file handle.
    public static final byte INVALID_MODE = 0x06;          //mode is not O_RDWR or O_CREATE
    public static final byte NO_FILESYS = 0x07;            //No file system
    public static final byte FILE_NOT_OPENED = 0x08;       //File not opened
    public static final byte FILE_OPENED = 0x09;           //File opened
    public static final byte END_OVERFLOW = 0x0A;          //Exceeding total length of file in backward moving
    public static final byte TOP_OVERFLOW = 0x0B;          //Overflow in forward moving
    public static final byte NO_PERMISSION = 0x0C;         //No permission
    public static final byte FS_CORRUPT = 0x0D;            //FS corrupt
    public static final byte FTO_RET_APPINFO_ERR = -1;     //get application info error
    public static final byte FTO_RET_FILE_NO_EXIST = -2;   //File not exist
    public static final byte FTO_RET_SIG_ERR = -3;         //File signature error
    public static final byte FTO_RET_TOOMANY_APP = -4;     //Too many application
    public static final byte FTO_RET_NAME_DEUPT = -5;      //Sub application has same name with application manager
    public static final byte FTO_RET_APP_TYPE_ERR = -6;    //File type error
    public static final byte FTO_RET_WRITE_FILE_ERR = -7;  //write file error
    public static final byte FTO_RET_READ_FILE_ERR = -8;   //read file error
    public static final byte FTO_RET_WITHOUT_APP_NAME = -9;//No application name
    public static final byte FTO_RET_TOOMANY_FILE = -10;   //too many file
    public static final byte FTO_RET_NO_APP = -11;         //application not found
    public static final byte FTO_RET_PARAM_ERR = -12;      //param error
    public static final byte FTO_RET_FONT_ERR = -13;       //Font error
    public static final byte FTO_RET_FILE_TOOBIG = -14;    // file too big

    /**
     * 0x64 is the not-supported code. 0x62 and
     * 0x63 are the RPC-level codes shared with other exceptions.
     */
    private static String searchMessage(byte e) {
        String str = "" + e;
        switch (e) {
        case 0x62: // parameter is null
            str = "parameter cannot be null";
            break;
        case 0x63: // RPC I/O error
            str = "RPC I/O error";
            break;
        case 0x64: // not supported
            str = "Not supported";
            break;
        case FILE_EXIST:
            str = "Open as O_CREATE method if the file exist.";
            break;
        case FILE_NOEXIST:
            str = "File does not exist.";
            break;
        case MEM_OVERFLOW:
            str = "No enough space";
            break;
        case TOO_MANY_FILES:
            str = "Too many file handles, over 255, Can not create new files.";
            break;
        case INVALID_FILEID:
            str = "Invalid file handle.";
            break;
        case INVALID_MODE:
            str = "mode is not O_RDWR or O_CREATE";
            break;
        case NO_FILESYS:
            str = "No file system";
            break;
        case FILE_NOT_OPENED:
            str = "File not opened";
            break;
        case FILE_OPENED:
            str = "File opened";
            break;
        case END_OVERFLOW:
            str = "Exceeding total length of file in backward moving";
            break;
        case TOP_OVERFLOW:
            str = "Overflow in forward moving";
            break;
        case NO_PERMISSION:
            str = "No permission";
            break;
        case FS_CORRUPT:
            str = "FS corrupt";
            break;
        case FTO_RET_APPINFO_ERR:
            str = "Get application info error";
            break;
        case FTO_RET_FILE_NO_EXIST:
            str = "File Not exist";
            break;
        case FTO_RET_SIG_ERR:
            str = "File signature error";
            break;
        case FTO_RET_TOOMANY_APP:
            str = "Too many application";
            break;
        case FTO_RET_NAME_DEUPT:
            str = "Sub application has same name with application manager";
            break;
        case FTO_RET_APP_TYPE_ERR:
            str = "File type error";
            break;
        case FTO_RET_WRITE_FILE_ERR:
            str = "Write file error";
            break;
        case FTO_RET_READ_FILE_ERR:
            str = "Read file error";
            break;
        case FTO_RET_WITHOUT_APP_NAME:
            str = "No application name";
            break;
        case FTO_RET_TOOMANY_FILE:
            str = "Too many file";
            break;
        case FTO_RET_NO_APP:
            str = "application not found";
            break;
        case FTO_RET_PARAM_ERR:
            str = "Param error";
            break;
        case FTO_RET_FONT_ERR:
            str = "Font error";
            break;
        case FTO_RET_FILE_TOOBIG:
            str = "File too big";
            break;
        default:
            break;
        }

        return str;
    }

    /**
     * Chooses 0x64 for not-supported text and 0x63 (RPC I/O error) for anything else.
     */
    private static String searchMessageStr(String str) {
           byte e = isNoSupportMessage(str) ? (byte) 0x64 : (byte) 0x63;

        return searchMessage(e);
    }
}
