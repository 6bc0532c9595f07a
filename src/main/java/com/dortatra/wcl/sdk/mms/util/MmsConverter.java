package com.dortatra.wcl.sdk.mms.util;

import android.content.Context;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import wit.android.database.sqlite.ISqliteWrapper;
import wit.com.google.android.mms.pdu.EncodedStringValue;
import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.MultimediaMessagePdu;
import wit.com.google.android.mms.pdu.NotificationInd;
import wit.com.google.android.mms.pdu.PduBody;
import wit.com.google.android.mms.pdu.PduComposer;
import wit.com.google.android.mms.pdu.PduHeaders;
import wit.com.google.android.mms.pdu.PduParser;
import wit.com.google.android.mms.pdu.PduPart;

/** This class simplifies Pdu conversions */
public class MmsConverter {
    /** Used by the logging system */
    private static final String TAG = "COMLib.MmsConverter";


    /* ***** PRIVATE METHODS ***** */
    /** Converts a Pdu (Protocol Data Unit) to a byte array
     * 
     * @param ctx the application context
     * @param pdu a Pdu
     * @return the converted byte array  */
    private static byte[] pduToBytes(Context ctx, GenericPdu pdu, ISqliteWrapper wrapper) {
        // Stays null if composing fails; pduToFile reads null as the failure signal.
        byte[] bytes = null;

        try {
            PduComposer pduComposer = new PduComposer(ctx, pdu, wrapper);
            bytes = pduComposer.make();
        } catch (Throwable t) {
            ReportManagerAPI.error(TAG, "Failed to convert pdu to byte[]", t);
        }

        return bytes;
    }

    /** Converts a byte array to a Pdu (Protocol Data Unit)
     * 
     * @param ctx the application context
     * @param bytes a byte array
     * @return the converted Pdu  */
    private static GenericPdu bytesToPdu(Context ctx, byte[] bytes) {
        PduParser pduParser = new PduParser(bytes);
        return pduParser.parse();
    }


    /**
     * Same as the four-argument form, with no database wrapper passed to the composer.
     */
    public static boolean pduToFile(Context ctx, GenericPdu pdu, String fileName) {
    	return pduToFile(ctx, pdu, fileName, null);
    }
    
    
    /* ***** PUBLIC METHODS ***** */
    /**
     * Converts a Pdu object to a file with the given fileName.
     * @param ctx the application context.
     * @param pdu the Pdu object.
     * @param fileName the destination file name.
     */
    public static boolean pduToFile(Context ctx, GenericPdu pdu, String fileName, ISqliteWrapper wrapper) {
        boolean retVal = false;

        byte[] bytes = pduToBytes(ctx, pdu, wrapper);
        if (bytes == null) {
        	ReportManagerAPI.error(TAG, "Failed to convert pdu to byte[]");
        } else {
            retVal = writeFile(bytes, fileName);
        }

        return retVal;
    }
    
    /**
     * Convert a file with the given file name to a Pdu object.
     * @param ctx the application context.
     * @param fileName the file name
     * @return the generated Pdu object, null if it fails.
     */
    public static GenericPdu fileToPdu(Context ctx, String fileName) {
        byte[] bytes;
        GenericPdu pdu = null;

        // The catch also covers parser failures, so a corrupt file yields null rather than an
        // exception.
        try {
            bytes = readFile(fileName);
            if (bytes == null) {
            	ReportManagerAPI.error(TAG, "Failed to read file");
            } else {
                // The parser may itself return null for data it cannot handle, which is passed on
                // unchanged.
                pdu = bytesToPdu(ctx, bytes);
            }
        } catch (Throwable t) {
        	ReportManagerAPI.error(TAG, "Failed to convert file to pdu", t);
        }
        return pdu;
    }
    
    /**
     * Writes the contents of a byte array to a file.
     * @param data the byte array.
     * @param outputFileName the file name.
     */
    private static boolean writeFile(byte[] data, String outputFileName) {
    	boolean retVal = false;
        OutputStream out = null;

        // Null or empty data returns false without writing or logging anything.
        if (data != null && data.length != 0) {
            try {
                try {
                    File file = new File(outputFileName);
                    if (!file.exists()) {
                        // A bare file name has no parent, so only an explicit missing directory
                        // path is created.
                        if ((file.getParentFile() != null) && !file.getParentFile().exists()) {
                            // Create the parent folders
                            file.getParentFile().mkdirs();
                        }

                        // Create the file
                        file.createNewFile();
                    }
                    out = new BufferedOutputStream(new FileOutputStream(outputFileName));
                    out.write(data);
                } finally {
                    if (out != null) out.close();
                }

                // Reached only after close succeeds, so a failed flush on close still reports
                // false.
                retVal = true;

            } catch (FileNotFoundException e) {
                ReportManagerAPI.error(TAG, "Error writing file:" + outputFileName, e);
            } catch (IOException e) {
                ReportManagerAPI.error(TAG, "Error writing file:" + outputFileName, e);
            }
        }

        return retVal;
    }
    
    /**
     * Read the contents of the file.
     * @param inputFileName the input file name
     * @return the content of the file as an array of bytes.
     */
    private static byte[] readFile(String inputFileName) {
        byte[] contents = null;
        InputStream inStream = null;

        File inFile = new File(inputFileName);
        // For a missing file this logs size 0 before the open fails below.
        ReportManagerAPI.debug(TAG, "readFile | name=" + inputFileName + " | size=" + inFile.length());

        try {
            inStream = new BufferedInputStream(new FileInputStream(inFile));
            contents = readAndClose(inStream);
        } catch (FileNotFoundException e ) {
            ReportManagerAPI.error(TAG, "File not found:" + inputFileName);
        }

        return contents;
    }

    /**
     * Read all data from the input stream and close it.
     * @param in the input stream
     * @return the content of the stream.
     */
    private static byte[] readAndClose(InputStream in) {
        // 32 KiB chunk size; the output buffer starts at the same size and grows as needed.
        byte data[] = new byte[32768];
        byte[] contents = null;

        try {
            try {
                ByteArrayOutputStream o = new ByteArrayOutputStream(data.length);
                int read = 0;

                // Only end of stream (-1) stops the loop; a zero-length read just loops again.
                while (read != -1) {
                    read = in.read(data);
                    if (read > 0) o.write(data, 0, read);
                }

                contents = o.toByteArray();
            } catch (OutOfMemoryError e) {
                ReportManagerAPI.error(TAG, "OutOfMemoryError caught: cannot read input stream");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            ReportManagerAPI.error(TAG, "IoException:", e);
        }

        return contents;
    }


    /** Gets a text preview from a given MMS */
    public static String getTextPreview(String mms, String defaultPlayText, int maxSize) {
        String playText = null;

    	// Convert the file to PDU
    	GenericPdu pdu = MmsConverter .fileToPdu(COMLibApp.getContext(), mms);

    	// An unreadable or unparsable file gives an empty string, not defaultPlayText.
    	if (pdu == null) {
            // Don't bother doing more, stop here...
            playText = "";
            return playText;
        }

        // The cast below relies on the message type matching the concrete PDU class.
        if (pdu.getMessageType() == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
            NotificationInd notifInd = (NotificationInd) pdu;
            EncodedStringValue subjectValue = notifInd.getSubject();       
            if (subjectValue != null) {
                playText = new String(subjectValue.getString());
            } else if (pdu.getFrom() != null) {
                playText = pdu.getFrom().getString();
            }
        } else if (pdu.getMessageType() == PduHeaders.MESSAGE_TYPE_SEND_REQ
                || pdu.getMessageType() == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
            
        	MultimediaMessagePdu mmPdu = (MultimediaMessagePdu) pdu;
        	if (mmPdu.getSubject() != null) {
                playText = mmPdu.getSubject().getString();
            } else { // Get the MMS text from content
                PduBody mmPduBody = mmPdu.getBody();
                if (mmPduBody != null) {
                	String backupText = null;
                	for (int i=0; i<mmPduBody.getPartsNum(); i++) {
                		PduPart part = mmPduBody.getPart(i);
                		String contentType = new String(part.getContentType());
                        if (contentType.equalsIgnoreCase("application/smil")) { // skip SMIL part
                        	// Keep going...
                        } else if (contentType.equalsIgnoreCase("text/plain")) {
                        	// Keep the first text
                        	byte[] data = part.getData();
                            // A text/plain part without data is skipped, and the search continues
                            // with later parts.
                            if (data != null) {
                            	// This limit counts bytes, not characters, and decoding uses the
                            	// platform default charset. For example, with maxSize 10, a
                            	// 25-byte body decodes only its first 10 bytes, which can cut a
                            	// multi-byte character.
                            	if (data.length > maxSize) {
                            		playText = new String(data, 0, maxSize);
                            	} else {
                            		playText = new String(data);
                            	}
                            	break;
                            }
                            	
                        } else {
                        	// Keep something meaningful...
                        	if ((backupText == null) && (part.getName() != null)) {
                        	    backupText = new String(part.getName());
                        	}
                        }
                	}
                	
                	// If we haven't extracted some text, use the backup text if available...
                	if ((playText == null) && (backupText != null)) {
                		playText = backupText;
                	}
                }
            }
        }

        if (playText != null) {
        	// Keep the extracted text
        } else { // Use the default text
            playText = defaultPlayText;
        }
        
        // The second cut counts characters and also applies to subjects, sender names, backup text
        // and the default text.
        if (playText.length() > maxSize) { // End of text
        	playText = playText.substring(0, maxSize);
        }

        return playText;
    }

}
