package com.calmetra.botmanagement.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for the DB_CHATBOT table, one row per {@link DbChatbot}, keyed by service id.
 */
public class DbChatbotDao extends AbstractDao<DbChatbot, String> {

    public static final String TABLENAME = "DB_CHATBOT";

    /**
     * Columns of the table, in the order of the DbChatbot constructor.
     */
    public static class Properties {
        public final static Property ServiceId = new Property(0, String.class, "serviceId", true, "SERVICE_ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property TermsAndConditionsUrl = new Property(2, String.class, "termsAndConditionsUrl", false, "TERMS_AND_CONDITIONS_URL");
        public final static Property Icon = new Property(3, String.class, "icon", false, "ICON");
        public final static Property PhoneNumber = new Property(4, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public final static Property Description = new Property(5, String.class, "description", false, "DESCRIPTION");
        public final static Property ThemeBackgroundImage = new Property(6, String.class, "themeBackgroundImage", false, "THEME_BACKGROUND_IMAGE");
        public final static Property ThemeColor = new Property(7, String.class, "themeColor", false, "THEME_COLOR");
        public final static Property Website = new Property(8, String.class, "website", false, "WEBSITE");
        public final static Property EmailAddress = new Property(9, String.class, "emailAddress", false, "EMAIL_ADDRESS");
        public final static Property Type = new Property(10, String.class, "type", false, "TYPE");
        public final static Property SmsNumber = new Property(11, String.class, "smsNumber", false, "SMS_NUMBER");
        public final static Property IsFeatured = new Property(12, boolean.class, "isFeatured", false, "IS_FEATURED");
        public final static Property IsNew = new Property(13, boolean.class, "isNew", false, "IS_NEW");
        public final static Property Nickname = new Property(14, String.class, "nickname", false, "NICKNAME");
        public final static Property IsVerified = new Property(15, boolean.class, "isVerified", false, "IS_VERIFIED");
        public final static Property NumberOfSubscribers = new Property(16, int.class, "numberOfSubscribers", false, "NUMBER_OF_SUBSCRIBERS");
        public final static Property FeaturedImage = new Property(17, String.class, "featuredImage", false, "FEATURED_IMAGE");
        public final static Property PersistentMenu = new Property(18, String.class, "persistentMenu", false, "PERSISTENT_MENU");
        public final static Property Address = new Property(19, String.class, "address", false, "ADDRESS");
        public final static Property AddresCoordinates = new Property(20, String.class, "addresCoordinates", false, "ADDRES_COORDINATES");
        public final static Property WelcomeImage = new Property(21, String.class, "welcomeImage", false, "WELCOME_IMAGE");
        public final static Property ShortMessage = new Property(22, String.class, "shortMessage", false, "SHORT_MESSAGE");
        public final static Property FirstMessage = new Property(23, String.class, "firstMessage", false, "FIRST_MESSAGE");
        public final static Property IsSubscribed = new Property(24, boolean.class, "isSubscribed", false, "IS_SUBSCRIBED");
        public final static Property AllowCallABot = new Property(25, boolean.class, "allowCallABot", false, "ALLOW_CALL_ABOT");
        public final static Property InformationStatus = new Property(26, int.class, "informationStatus", false, "INFORMATION_STATUS");
        public final static Property Etag = new Property(27, String.class, "etag", false, "ETAG");
        public final static Property ExpirationDate = new Property(28, long.class, "expirationDate", false, "EXPIRATION_DATE");
        public final static Property AllowSubscribers = new Property(29, boolean.class, "allowSubscribers", false, "ALLOW_SUBSCRIBERS");
        public final static Property AllowOperatorMessaging = new Property(30, boolean.class, "allowOperatorMessaging", false, "ALLOW_OPERATOR_MESSAGING");
    }

    public DbChatbotDao(DaoConfig config) {
        super(config);
    }

    public DbChatbotDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"DB_CHATBOT\" (" +
                "\"SERVICE_ID\" TEXT PRIMARY KEY NOT NULL," +
                "\"NAME\" TEXT," +
                "\"TERMS_AND_CONDITIONS_URL\" TEXT," +
                "\"ICON\" TEXT," +
                "\"PHONE_NUMBER\" TEXT," +
                "\"DESCRIPTION\" TEXT," +
                "\"THEME_BACKGROUND_IMAGE\" TEXT," +
                "\"THEME_COLOR\" TEXT," +
                "\"WEBSITE\" TEXT," +
                "\"EMAIL_ADDRESS\" TEXT," +
                "\"TYPE\" TEXT," +
                "\"SMS_NUMBER\" TEXT," +
                "\"IS_FEATURED\" INTEGER NOT NULL," +
                "\"IS_NEW\" INTEGER NOT NULL," +
                "\"NICKNAME\" TEXT," +
                "\"IS_VERIFIED\" INTEGER NOT NULL," +
                "\"NUMBER_OF_SUBSCRIBERS\" INTEGER NOT NULL," +
                "\"FEATURED_IMAGE\" TEXT," +
                "\"PERSISTENT_MENU\" TEXT," +
                "\"ADDRESS\" TEXT," +
                "\"ADDRES_COORDINATES\" TEXT," +
                "\"WELCOME_IMAGE\" TEXT," +
                "\"SHORT_MESSAGE\" TEXT," +
                "\"FIRST_MESSAGE\" TEXT," +
                "\"IS_SUBSCRIBED\" INTEGER NOT NULL," +
                "\"ALLOW_CALL_ABOT\" INTEGER NOT NULL," +
                "\"INFORMATION_STATUS\" INTEGER NOT NULL," +
                "\"ETAG\" TEXT," +
                "\"EXPIRATION_DATE\" INTEGER NOT NULL," +
                "\"ALLOW_SUBSCRIBERS\" INTEGER NOT NULL," +
                "\"ALLOW_OPERATOR_MESSAGING\" INTEGER NOT NULL);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DbChatbot entity) {
        stmt.clearBindings();
        String serviceId = entity.getServiceId();
        if (serviceId != null) {
            stmt.bindString(1, serviceId);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        String termsAndConditionsUrl = entity.getTermsAndConditionsUrl();
        if (termsAndConditionsUrl != null) {
            stmt.bindString(3, termsAndConditionsUrl);
        }
        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(4, icon);
        }
        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(5, phoneNumber);
        }
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(6, description);
        }
        String themeBackgroundImage = entity.getThemeBackgroundImage();
        if (themeBackgroundImage != null) {
            stmt.bindString(7, themeBackgroundImage);
        }
        String themeColor = entity.getThemeColor();
        if (themeColor != null) {
            stmt.bindString(8, themeColor);
        }
        String website = entity.getWebsite();
        if (website != null) {
            stmt.bindString(9, website);
        }
        String emailAddress = entity.getEmailAddress();
        if (emailAddress != null) {
            stmt.bindString(10, emailAddress);
        }
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(11, type);
        }
        String smsNumber = entity.getSmsNumber();
        if (smsNumber != null) {
            stmt.bindString(12, smsNumber);
        }
        stmt.bindLong(13, entity.getIsFeatured() ? 1L : 0L);
        stmt.bindLong(14, entity.getIsNew() ? 1L : 0L);
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(15, nickname);
        }
        stmt.bindLong(16, entity.getIsVerified() ? 1L : 0L);
        stmt.bindLong(17, entity.getNumberOfSubscribers());
        String featuredImage = entity.getFeaturedImage();
        if (featuredImage != null) {
            stmt.bindString(18, featuredImage);
        }
        String persistentMenu = entity.getPersistentMenu();
        if (persistentMenu != null) {
            stmt.bindString(19, persistentMenu);
        }
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(20, address);
        }
        String addresCoordinates = entity.getAddresCoordinates();
        if (addresCoordinates != null) {
            stmt.bindString(21, addresCoordinates);
        }
        String welcomeImage = entity.getWelcomeImage();
        if (welcomeImage != null) {
            stmt.bindString(22, welcomeImage);
        }
        String shortMessage = entity.getShortMessage();
        if (shortMessage != null) {
            stmt.bindString(23, shortMessage);
        }
        String firstMessage = entity.getFirstMessage();
        if (firstMessage != null) {
            stmt.bindString(24, firstMessage);
        }
        stmt.bindLong(25, entity.getIsSubscribed() ? 1L : 0L);
        stmt.bindLong(26, entity.getAllowCallABot() ? 1L : 0L);
        stmt.bindLong(27, entity.getInformationStatus());
        String etag = entity.getEtag();
        if (etag != null) {
            stmt.bindString(28, etag);
        }
        stmt.bindLong(29, entity.getExpirationDate());
        stmt.bindLong(30, entity.getAllowSubscribers() ? 1L : 0L);
        stmt.bindLong(31, entity.getAllowOperatorMessaging() ? 1L : 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DbChatbot entity) {
        stmt.clearBindings();
        String serviceId = entity.getServiceId();
        if (serviceId != null) {
            stmt.bindString(1, serviceId);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        String termsAndConditionsUrl = entity.getTermsAndConditionsUrl();
        if (termsAndConditionsUrl != null) {
            stmt.bindString(3, termsAndConditionsUrl);
        }
        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(4, icon);
        }
        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(5, phoneNumber);
        }
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(6, description);
        }
        String themeBackgroundImage = entity.getThemeBackgroundImage();
        if (themeBackgroundImage != null) {
            stmt.bindString(7, themeBackgroundImage);
        }
        String themeColor = entity.getThemeColor();
        if (themeColor != null) {
            stmt.bindString(8, themeColor);
        }
        String website = entity.getWebsite();
        if (website != null) {
            stmt.bindString(9, website);
        }
        String emailAddress = entity.getEmailAddress();
        if (emailAddress != null) {
            stmt.bindString(10, emailAddress);
        }
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(11, type);
        }
        String smsNumber = entity.getSmsNumber();
        if (smsNumber != null) {
            stmt.bindString(12, smsNumber);
        }
        stmt.bindLong(13, entity.getIsFeatured() ? 1L : 0L);
        stmt.bindLong(14, entity.getIsNew() ? 1L : 0L);
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(15, nickname);
        }
        stmt.bindLong(16, entity.getIsVerified() ? 1L : 0L);
        stmt.bindLong(17, entity.getNumberOfSubscribers());
        String featuredImage = entity.getFeaturedImage();
        if (featuredImage != null) {
            stmt.bindString(18, featuredImage);
        }
        String persistentMenu = entity.getPersistentMenu();
        if (persistentMenu != null) {
            stmt.bindString(19, persistentMenu);
        }
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(20, address);
        }
        String addresCoordinates = entity.getAddresCoordinates();
        if (addresCoordinates != null) {
            stmt.bindString(21, addresCoordinates);
        }
        String welcomeImage = entity.getWelcomeImage();
        if (welcomeImage != null) {
            stmt.bindString(22, welcomeImage);
        }
        String shortMessage = entity.getShortMessage();
        if (shortMessage != null) {
            stmt.bindString(23, shortMessage);
        }
        String firstMessage = entity.getFirstMessage();
        if (firstMessage != null) {
            stmt.bindString(24, firstMessage);
        }
        stmt.bindLong(25, entity.getIsSubscribed() ? 1L : 0L);
        stmt.bindLong(26, entity.getAllowCallABot() ? 1L : 0L);
        stmt.bindLong(27, entity.getInformationStatus());
        String etag = entity.getEtag();
        if (etag != null) {
            stmt.bindString(28, etag);
        }
        stmt.bindLong(29, entity.getExpirationDate());
        stmt.bindLong(30, entity.getAllowSubscribers() ? 1L : 0L);
        stmt.bindLong(31, entity.getAllowOperatorMessaging() ? 1L : 0L);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getString(offset);
    }

    @Override
    public DbChatbot readEntity(Cursor cursor, int offset) {
        return new DbChatbot(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7),
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8),
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9),
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10),
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11),
                cursor.getShort(offset + 12) != 0,
                cursor.getShort(offset + 13) != 0,
                cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14),
                cursor.getShort(offset + 15) != 0,
                cursor.getInt(offset + 16),
                cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17),
                cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18),
                cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19),
                cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20),
                cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21),
                cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22),
                cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23),
                cursor.getShort(offset + 24) != 0,
                cursor.getShort(offset + 25) != 0,
                cursor.getInt(offset + 26),
                cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27),
                cursor.getLong(offset + 28),
                cursor.getShort(offset + 29) != 0,
                cursor.getShort(offset + 30) != 0);
    }

    @Override
    public void readEntity(Cursor cursor, DbChatbot entity, int offset) {
        entity.setServiceId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTermsAndConditionsUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIcon(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPhoneNumber(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDescription(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setThemeBackgroundImage(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setThemeColor(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setWebsite(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setEmailAddress(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setType(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setSmsNumber(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setIsFeatured(cursor.getShort(offset + 12) != 0);
        entity.setIsNew(cursor.getShort(offset + 13) != 0);
        entity.setNickname(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setIsVerified(cursor.getShort(offset + 15) != 0);
        entity.setNumberOfSubscribers(cursor.getInt(offset + 16));
        entity.setFeaturedImage(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setPersistentMenu(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setAddress(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setAddresCoordinates(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setWelcomeImage(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setShortMessage(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setFirstMessage(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setIsSubscribed(cursor.getShort(offset + 24) != 0);
        entity.setAllowCallABot(cursor.getShort(offset + 25) != 0);
        entity.setInformationStatus(cursor.getInt(offset + 26));
        entity.setEtag(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setExpirationDate(cursor.getLong(offset + 28));
        entity.setAllowSubscribers(cursor.getShort(offset + 29) != 0);
        entity.setAllowOperatorMessaging(cursor.getShort(offset + 30) != 0);
    }

    @Override
    protected final String updateKeyAfterInsert(DbChatbot entity, long rowId) {
        return entity.getServiceId();
    }

    @Override
    public String getKey(DbChatbot entity) {
        return entity != null ? entity.getServiceId() : null;
    }

    @Override
    public boolean hasKey(DbChatbot entity) {
        return entity.getServiceId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
