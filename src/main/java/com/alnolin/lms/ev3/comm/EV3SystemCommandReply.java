/*
 * Reads the fields of an EV3 system command reply from the inherited data array by fixed byte
 * offsets. Every reply has the command type at byte 5 and a return code at byte 6. What follows
 * depends on the command, so each group of methods assumes one layout: a download handle at 7; a
 * continue handle at 7 with payload from 8; or, for begin upload, begin get file and list files,
 * four size bytes at 7 to 10, a handle at 11 and payload from 12. Each payload getter allocates
 * the rest of the array and fills it through the matching ins method, which returns the index just
 * past what it wrote.
 */
package com.alnolin.lms.ev3.comm;

public class EV3SystemCommandReply extends EV3CommMessage
{
  /**
   * Offsets shared by all system replies; the payload offset is also where download replies keep
   * their handle.
   */
  protected static final int INDEX_SYSREPLY_SYSCMD         = 5;
  protected static final int INDEX_SYSREPLY_RETURNCODE     = 6;
  protected static final int INDEX_SYSREPLY_PAYLOAD_START  = 7;
  
  /**
   * Values to compare with getReplyReturncode, which returns byte 6 raw without checking it
   * against this range.
   */
  public static final byte RTN_SUCCESS               = 0x0;
  public static final byte RTN_UNKNOWN_HANDLE        = 0x1;
  public static final byte RTN_HANDLE_NOT_READY      = 0x2;
  public static final byte RTN_CORRUPT_FILE          = 0x3;
  public static final byte RTN_NO_HANDLES_AVAILABLE  = 0x4;
  public static final byte RTN_NO_PERMISSION         = 0x5;
  public static final byte RTN_ILLEGAL_PATH          = 0x6;
  public static final byte RTN_FILE_EXITS            = 0x7;
  public static final byte RTN_END_OF_FILE           = 0x8;
  public static final byte RTN_SIZE_ERROR            = 0x9;
  public static final byte RTN_UNKNOWN_ERROR         = 0xA;
  
  /**
   * Begin get file replies use the same layout as begin upload, so a 30-byte reply carries 30 - 12
   * = 18 payload bytes.
   */
  private static final int INDEX_BEGIN_GETFILE_FILESIZE = 7;
  private static final int INDEX_BEGIN_GETFILE_FILESIZE_LENGTH = 4;
  private static final int INDEX_BEGIN_GETFILE_HANDLE   = 11;
  private static final int INDEX_BEGIN_GETFILE_PAYLOAD  = 12;
  
  private static final int INDEX_BEGIN_UPLOAD_FILESIZE = 7;
  private static final int INDEX_BEGIN_UPLOAD_FILESIZE_LENGTH = 4;
  private static final int INDEX_BEGIN_UPLOAD_HANDLE   = 11;
  private static final int INDEX_BEGIN_UPLOAD_PAYLOAD  = 12;

  /**
   * Continue replies have no size field, so the handle moves to 7 and the payload starts at 8.
   */
  private static final int INDEX_CONTINUE_UPLOAD_HANDLE   = 7;
  private static final int INDEX_CONTINUE_UPLOAD_PAYLOAD  = 8;

  private static final int INDEX_CONTINUE_LIST_FILES_HANDLE   = 7;
  private static final int INDEX_CONTINUE_LIST_FILES_PAYLOAD  = 8;

  private static final int INDEX_LIST_FILES_FILESIZE   = 7;
  private static final int INDEX_LIST_FILES_FILESIZE_LENGTH   = 4;
  private static final int INDEX_LIST_FILES_HANDLE   = 11;
  private static final int INDEX_LIST_FILES_PAYLOAD  = 12;

  
  public EV3SystemCommandReply(byte[] message)
  {
    super(message);
  }
 
  public byte getReplySystemCommandType()
  {
    // A message shorter than 6 bytes makes this read throw ArrayIndexOutOfBoundsException.
    return data[INDEX_SYSREPLY_SYSCMD];
  }
  
  public byte getReplyReturncode()
  {
    return data[INDEX_SYSREPLY_RETURNCODE];
  }
  
  /**
   * Reads the handle from byte 7, the first byte after the return code.
   */
  public byte getBeginDownloadReplyHandle()
  {
    // is analog to getContinueDownloadReplyHande()
    return data[INDEX_SYSREPLY_PAYLOAD_START];
  }

  public byte getContinueDownloadReplyHandle()
  {
    // is analog to getBeginDownloadReplyHandle()
    return getBeginDownloadReplyHandle();
  }

  public int getBeginUploadReplyFilesize()
  {
    // Passes offset 7 and length 4 to EV3CommUtils.parseLittleEndian, so only bytes 7 through 10
    // form the size.
    return EV3CommUtils.parseLittleEndian(data, INDEX_BEGIN_UPLOAD_FILESIZE, INDEX_BEGIN_UPLOAD_FILESIZE_LENGTH);
  }
  
  public byte getBeginUploadReplyHandle()
  {
    return data[INDEX_BEGIN_UPLOAD_HANDLE];
  }
  
  public int getBeginUploadReplyPayloadSize()
  {
    // Everything after the handle counts as payload, e.g. a 20-byte reply gives 20 - 12 = 8. A
    // reply shorter than 12 bytes gives a negative size, and getBeginUploadReplyPayload then
    // throws NegativeArraySizeException.
    return data.length - INDEX_BEGIN_UPLOAD_PAYLOAD;
  }
  
  public int insBeginUploadReplyPayload(byte[] destination, int startIndex)
  {
    System.out.println("INSERTING at "+startIndex+": "+EV3CommUtils.bytesToHexString(data, INDEX_BEGIN_UPLOAD_PAYLOAD, getBeginUploadReplyPayloadSize()));
    // System.arraycopy throws IndexOutOfBoundsException and copies nothing if destination lacks
    // room from startIndex on.
    System.arraycopy(data, INDEX_BEGIN_UPLOAD_PAYLOAD , destination, startIndex, getBeginUploadReplyPayloadSize());
    // The returned index lets a caller append the next chunk right after this one, e.g. startIndex
    // 0 with 8 payload bytes returns 8.
    return startIndex+getBeginUploadReplyPayloadSize();
  }
  
  public byte[] getBeginUploadReplyPayload()
  {
    byte[] payload = new byte[getBeginUploadReplyPayloadSize()];
    insBeginUploadReplyPayload(payload, 0);
    return payload;
  }
  
  public byte getContinueUploadReplyHandle()
  {
    return  data[INDEX_CONTINUE_UPLOAD_HANDLE];
  }
  
  /**
   * Counts the bytes after index 8: a 10-byte reply gives 2, and an 8-byte reply gives 0, so the
   * payload getter returns an empty array.
   */
  public int getContinueUploadReplyPayloadSize()
  {
    return data.length - INDEX_CONTINUE_UPLOAD_PAYLOAD; //cut command type and handle
  }


  public int insContinueUploadReplyPayload(byte[] destination, int startIndex)
  {
    
    System.arraycopy(data, INDEX_CONTINUE_UPLOAD_PAYLOAD, destination, startIndex, getContinueUploadReplyPayloadSize());
    
    return startIndex+getContinueUploadReplyPayloadSize();
  }
  
  /**
   * Copies exactly payloadSize bytes from index 8 rather than the whole rest of the reply. Asking
   * for more than the reply holds makes System.arraycopy throw.
   */
  public int insContinueUploadReplyPayload(byte[] destination, int startIndex, int payloadSize)
  {
    
    System.arraycopy(data, INDEX_CONTINUE_UPLOAD_PAYLOAD, destination, startIndex, payloadSize);
    
    return startIndex+payloadSize;
  }

  public byte[] getContinueUploadReplyPayload()
  {
    byte[] payload = new byte[getContinueUploadReplyPayloadSize()];
    insContinueUploadReplyPayload(payload, 0);
    return payload;
  }
  
  public int getBeginGetFileReplyFilesize()
  {
    return EV3CommUtils.parseLittleEndian(data, INDEX_BEGIN_GETFILE_FILESIZE, INDEX_BEGIN_GETFILE_FILESIZE_LENGTH);
  }
  
  public byte getBeginGetFileReplyHandle()
  {
    return  data[INDEX_BEGIN_GETFILE_HANDLE];
  }
  
  public int getBeginGetFileReplyPayloadSize()
  {
    return data.length - INDEX_BEGIN_GETFILE_PAYLOAD; //cut command type and handle
  }

  public int insBeginGetFileReplyPayload(byte[] destination, int startIndex)
  {
    
    System.arraycopy(data, INDEX_BEGIN_GETFILE_PAYLOAD, destination, startIndex, getBeginGetFileReplyPayloadSize());
    
    return startIndex+getBeginGetFileReplyPayloadSize();
  }

  public byte[] getBeginGetFileReplyPayload()
  {
    byte[] payload = new byte[getBeginGetFileReplyPayloadSize()];
    insBeginGetFileReplyPayload(payload, 0);
    return payload;
  }


  //--------------------------------------------------------------------------
  //-----------------------CommandID: List Files------------------------------
  /** Gets the total of file sizes and file names */
  public int getListFilesReplyFilesize()
  {
    // Uses the same four-byte read from bytes 7 to 10 as the begin upload size.
    return EV3CommUtils.parseLittleEndian(data, INDEX_LIST_FILES_FILESIZE, INDEX_LIST_FILES_FILESIZE_LENGTH);
  }
  
  /** Gets the handle of this reply, used to identify a related request */
  public byte getListFilesReplyHandle()
  {
    return  data[INDEX_LIST_FILES_HANDLE];
  }
  
  /** Gets the size of the reply payload, including the number of file names returned*/
  public int getListFilesReplyPayloadSize()
  {
    return data.length - INDEX_LIST_FILES_PAYLOAD;
  }

  /** Inserts the content of the reply payload into the destination array at startIndex */
  public int insListFilesReplyPayload(byte[] destination, int startIndex)
  {
    System.arraycopy(data, INDEX_LIST_FILES_PAYLOAD, destination, startIndex, getListFilesReplyPayloadSize());
    return startIndex+getListFilesReplyPayloadSize();
  }

  /** Returns the content of the reply payload in a new array */
  public byte[] getListFilesReplyPayload()
  {
    byte[] payload = new byte[getListFilesReplyPayloadSize()];
    insListFilesReplyPayload(payload, 0);
    return payload;
  }

  //--------------------------------------------------------------------------
  //---------------CommandID: Continue List Files-----------------------------
  /** Gets the handle of this reply, used to identify a related request */
  public byte getContinueListFilesReplyHandle()
  {
    return data[INDEX_CONTINUE_LIST_FILES_HANDLE];
  }
  
  /** Gets the size of the reply payload, including the number of file names returned*/
  public int getContinueListFilesReplyPayloadSize()
  {
    return data.length - INDEX_CONTINUE_LIST_FILES_PAYLOAD;
  }

  /** Inserts the content of the reply payload into the destination array at startIndex */
  public int insContinueListFilesReplyPayload(byte[] destination, int startIndex)
  {
    System.arraycopy(data, INDEX_CONTINUE_LIST_FILES_PAYLOAD, destination, startIndex, getContinueListFilesReplyPayloadSize());
    return startIndex+getContinueListFilesReplyPayloadSize();
  }

  /** Returns the content of the reply payload in a new array */
  public byte[] getContinueListFilesReplyPayload()
  {
    byte[] payload = new byte[getContinueListFilesReplyPayloadSize()];
    insContinueListFilesReplyPayload(payload, 0);
    return payload;
  }
}
