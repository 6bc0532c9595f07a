package com.dortatra.wcl.sync.live;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteQuery;
import android.text.TextUtils;
import android.util.Base64;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.crypto.CryptoProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;

/**
 * A SQLite cursor that decrypts the listed columns whenever they are read as strings. Other
 * columns, and reads through getters other than getString, return stored values unchanged.
 */
public class DbCryptCursor extends SQLiteCursor implements IDbCrypt {
    
    private static final String TAG = "DbCryptCursor";
    private final String mAlias;
    private final String mPadding;
    private final ArrayList<String> mEncryptedColumns;
    private final File mPartsDir;
    
    DbCryptCursor(Context context, SQLiteCursorDriver driver, String editTable, SQLiteQuery query, String alias, String padding,
            ArrayList<String> encryptedColumns) {
        super(driver, editTable, query);
        mAlias = alias;
        mPadding = padding;
        mEncryptedColumns = encryptedColumns;
        // getDir creates the app-private "parts" directory if it does not exist yet.
        mPartsDir = context.getDir("parts", Context.MODE_PRIVATE);
        // Runs for every cursor. A key-generation failure is only logged, and the cursor is still
        // built.
        setupCrypto();
    }
    
    @Override
    public String getString(int columnIndex) {
        final String columnName = getColumnName(columnIndex);
        // Null or empty values are returned as stored. If the "text" column holds the exact path
        // of a PART_ file, that file is read and decrypted. Any other value is Base64-decoded and
        // then decrypted. Any exception falls through to the raw stored value.
        if (mEncryptedColumns.contains(columnName)) {
            try {
                String column = super.getString(columnIndex);
                if (TextUtils.isEmpty(column)) {
                    return column;
                }
                if (TextUtils.equals("text", columnName) && isFile(column)) {
                    return readFile(column);
                }
                
                return new String(decrypt(Base64.decode(column.getBytes(), Base64.NO_WRAP)));
            } catch (Exception e) {
                ReportManagerAPI.error("DbCryptCursor", "decryptBodyFromDb", e);
            }
        }
        return super.getString(columnIndex);
    }
    
    /**
     * Only matches a value equal to the absolute path of a file directly inside mPartsDir whose
     * name starts with "PART_".
     */
    private boolean isFile(String body) {
        if (mPartsDir == null || !mPartsDir.exists() || !mPartsDir.isDirectory()) {
            return false;
        }
        String[] files = mPartsDir.list(new FilenameFilter() {
            
            @Override
            public boolean accept(File file, String filename) {
                return TextUtils.equals(file.getAbsolutePath(), mPartsDir.getAbsolutePath()) && filename.startsWith("PART_");
            }
        });
        for (String fileName : files) {
            String fPath = mPartsDir.getAbsolutePath() + File.separator + fileName;
            if (TextUtils.equals(fPath, body)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns null if the file is missing, not a regular file, unreadable, or fails while being
     * read. Otherwise the whole content is loaded into memory and decrypted directly, without
     * Base64 decoding.
     */
    private String readFile(String body) {
        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;
        
        File f = new File(body);
        if (!f.exists() || !f.isFile() || !f.canRead()) {
            return null;
        }
        try {
            fis = new FileInputStream(f);
            baos = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            
            while (true) {
                int read = fis.read(buffer, 0, buffer.length);
                if (read == -1) {
                    break;
                }
                baos.write(buffer, 0, read);
            }
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "unable to read file=" + body);
            return null;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (baos != null) {
                    baos.close();
                }
                
            } catch (IOException ex) {
                ReportManagerAPI.error(TAG, "unable to close streams", ex);
            }
        }
        
        return new String(decrypt(baos.toByteArray()));
    }
    
    @Override
    public void setupCrypto() {
        try {
            CryptoProvider.generateRSAandAESKeys(getAlias(), getPadding());
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "setupCrypto | unable to generate generateRSAandAESKeys", e);
        }
    }
    
    @Override
    public String getAlias() {
        return mAlias;
    }
    
    @Override
    public String getPadding() {
        return mPadding;
    }
    
    @Override
    public byte[] encrypt(byte[] bytes) {
        return null;
    }
    
    @Override
    public byte[] decrypt(byte[] encrypted) {
        // On a key error, missing keys are generated and decryption is retried once; a padding
        // error gives null. On any other failure the input bytes come back unchanged.
        try {
            encrypted = CryptoProvider.xcryptPrivateAES(getAlias(), encrypted, getPadding(), false);
        } catch (BadPaddingException e) {
            ReportManagerAPI.error(TAG, "decrypt", e);
            return null;
        } catch (InvalidKeyException e) {
            ReportManagerAPI.warn(TAG, "Unable to decrypt, generate missing keys | Exception: ", e);
            // generate only missing keys, so existing keys and what they encrypted stay readable
            try {
                CryptoProvider.generateRSAandAESKeys(getAlias(), getPadding());
            } catch (Exception e1) {
                ReportManagerAPI.error(TAG, "unable to generate RandomAES", e1);
                return encrypted;
            }
            
            try {
                encrypted = CryptoProvider.xcryptPrivateAES(getAlias(), encrypted, getPadding(), false);
            } catch (Exception e1) {
                ReportManagerAPI.error(TAG, "decrypt", e1);
            }
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "decrypt", e);
        }
        
        return encrypted;
    }
}
