package com.dortatra.wcl.sync.live;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.crypto.CryptoProvider;
import com.dortatra.wcl.sync.live.sms.LiveDbSms;

import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;

/**
 * Subclasses supply getAlias. The padding is fixed for every CryptoProvider call, key generation
 * included.
 */
public abstract class LiveDbBase extends SQLiteOpenHelper implements IDbCrypt {
    
    private static final String TAG = "COMLib.LiveDbBase";
    private static final String PADDING = "RSA/ECB/PKCS1Padding";
    
    public LiveDbBase(String databaseName,int databaseVersion) {
        // A null cursor factory means this helper's own queries use plain cursors.
        super(COMLibApp.getContext(), databaseName, null, databaseVersion);
        // This is called during construction, before subclass fields are assigned, so a subclass's
        // getAlias must not rely on instance fields it sets itself.
        setupCrypto();
    }
    
    public void createTables(SQLiteDatabase db) {
        // Only the LiveDbSms table is created here.
        db.execSQL(LiveDbSms.Table.create());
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
    public byte[] encrypt(byte[] decrypted) {
        // On a key or padding error, the keys are regenerated and encryption is retried once. On
        // any failure null is returned.
        try {
            decrypted = CryptoProvider.xcryptPrivateAES(getAlias(), decrypted, getPadding(), true);
        } catch (InvalidKeyException | BadPaddingException e) {
            ReportManagerAPI.warn(TAG, "Unable to encrypt, generate new certificate | Exception: ", e);
            // generate new certificate
            try {
                CryptoProvider.regenerateRSAandAESKeys(getAlias(), getPadding());
            } catch (Exception e1) {
                ReportManagerAPI.error(TAG, "unable to generate RandomAES", e1);
                return null;
            }
            
            try {
                decrypted = CryptoProvider.xcryptPrivateAES(getAlias(), decrypted, getPadding(), true);
            } catch (Exception e1) {
                ReportManagerAPI.error(TAG, "encrypt", e1);
                return null;
            }
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "encrypt", e);
            return null;
        }
        
        return decrypted;
    }
    
    @Override
    public byte[] decrypt(byte[] encrypted) {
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
    
    @Override
    public String getPadding() {
        return PADDING;
    }
    
}
