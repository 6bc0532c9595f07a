/*
 * Mutable holder for one chatbot record, with one private field per stored attribute and a plain
 * getter and setter for each; DbChatbotFactory copies every field between it and the Chatbot
 * entity in both directions. Each getter and setter only reads or writes its own field, with no
 * checks, copies or defaults, so whatever a caller stores, nulls and empty strings included, comes
 * back unchanged.
 */
package com.calmetra.botmanagement.db;

public class DbChatbot {
    /**
     * This is the first value passed in both directions by DbChatbotFactory; like every other
     * field here it may be null or empty, since nothing in this class checks it.
     */
    private String serviceId;
    // General Information
    private String name;
    private String termsAndConditionsUrl;
    // Chatbot Holder
    private String icon;
    private String phoneNumber;
    // Appearance
    private String description;
    private String themeBackgroundImage;
    private String themeColor;
    // Extra
    private String website;
    private String emailAddress;
    private String type;
    private String smsNumber;
    // Information
    private boolean isFeatured;
    private boolean isNew;
    /**
     * Stored as given, with no trimming, case change or uniqueness check in this class.
     */
    private String nickname;
    private boolean isVerified;
    /**
     * An int, so a default-constructed object reads 0 here rather than an unknown count, and
     * negative values are accepted as they are.
     */
    private int numberOfSubscribers;
    // Landing Page
    private String featuredImage;
    private String persistentMenu;
    private String address;
    /**
     * The field, its constructor parameter, getter and setter are all spelled addresCoordinates,
     * while the Chatbot side uses addressCoordinates; DbChatbotFactory bridges the two names, so
     * renaming here means updating both factory methods.
     */
    private String addresCoordinates;
    private String welcomeImage;
    private String shortMessage;
    private String firstMessage;
    // Subscription
    private boolean isSubscribed;
    private boolean allowCallABot;
    /**
     * A raw int with no range check; this class gives its values no meaning and accepts any
     * number.
     */
    private int informationStatus;
    /**
     * Kept beside the data but never compared or refreshed by this class when other fields change.
     */
    private String etag;
    /**
     * A long whose unit this class does not fix; a default-constructed object holds 0.
     */
    private long expirationDate;
    private boolean allowSubscribers;
    private boolean allowOperatorMessaging;

    /**
     * Takes every field in declaration order and assigns each one unchanged. Many neighbouring
     * parameters share a type, for example name, termsAndConditionsUrl, icon and phoneNumber are
     * four Strings in a row, so swapping two arguments still compiles and silently stores values
     * in the wrong fields; DbChatbotFactory.makeDbChatbot depends on this exact order.
     */
    public DbChatbot(String serviceId, String name,
                     String termsAndConditionsUrl, String icon, String phoneNumber,
                     String description, String themeBackgroundImage, String themeColor,
                     String website, String emailAddress, String type, String smsNumber,
                     boolean isFeatured, boolean isNew, String nickname,
                     boolean isVerified, int numberOfSubscribers, String featuredImage,
                     String persistentMenu, String address, String addresCoordinates,
                     String welcomeImage, String shortMessage, String firstMessage,
                     boolean isSubscribed, boolean allowCallABot, int informationStatus,
                     String etag, long expirationDate, boolean allowSubscribers,
                     boolean allowOperatorMessaging) {
        this.serviceId = serviceId;
        this.name = name;
        this.termsAndConditionsUrl = termsAndConditionsUrl;
        this.icon = icon;
        this.phoneNumber = phoneNumber;
        this.description = description;
        this.themeBackgroundImage = themeBackgroundImage;
        this.themeColor = themeColor;
        this.website = website;
        this.emailAddress = emailAddress;
        this.type = type;
        this.smsNumber = smsNumber;
        this.isFeatured = isFeatured;
        this.isNew = isNew;
        this.nickname = nickname;
        this.isVerified = isVerified;
        this.numberOfSubscribers = numberOfSubscribers;
        this.featuredImage = featuredImage;
        this.persistentMenu = persistentMenu;
        this.address = address;
        this.addresCoordinates = addresCoordinates;
        this.welcomeImage = welcomeImage;
        this.shortMessage = shortMessage;
        this.firstMessage = firstMessage;
        this.isSubscribed = isSubscribed;
        this.allowCallABot = allowCallABot;
        this.informationStatus = informationStatus;
        this.etag = etag;
        this.expirationDate = expirationDate;
        this.allowSubscribers = allowSubscribers;
        this.allowOperatorMessaging = allowOperatorMessaging;
    }

    /**
     * Leaves every String null, every boolean false and the int and long fields 0, so a caller
     * that uses it must set each value it needs through the setters.
     */
    public DbChatbot() {
    }

    /**
     * Returns whatever was last stored, null included, because the constructors and setter never
     * check the value.
     */
    public String getServiceId() {
        return this.serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTermsAndConditionsUrl() {
        return this.termsAndConditionsUrl;
    }

    public void setTermsAndConditionsUrl(String termsAndConditionsUrl) {
        this.termsAndConditionsUrl = termsAndConditionsUrl;
    }

    public String getIcon() {
        return this.icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThemeBackgroundImage() {
        return this.themeBackgroundImage;
    }

    public void setThemeBackgroundImage(String themeBackgroundImage) {
        this.themeBackgroundImage = themeBackgroundImage;
    }

    public String getThemeColor() {
        return this.themeColor;
    }

    public void setThemeColor(String themeColor) {
        this.themeColor = themeColor;
    }

    public String getWebsite() {
        return this.website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getEmailAddress() {
        return this.emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSmsNumber() {
        return this.smsNumber;
    }

    public void setSmsNumber(String smsNumber) {
        this.smsNumber = smsNumber;
    }

    /**
     * Boolean accessors here use the getIs/setIs pattern rather than isX, and DbChatbotFactory
     * maps getIsFeatured to the builder's setFeatured; renaming any of them requires the same
     * change in the factory.
     */
    public boolean getIsFeatured() {
        return this.isFeatured;
    }

    public void setIsFeatured(boolean isFeatured) {
        this.isFeatured = isFeatured;
    }

    public boolean getIsNew() {
        return this.isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * Returned exactly as stored, so two records may hold the same nickname as far as this class
     * is concerned.
     */
    public String getNickname() {
        return this.nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public boolean getIsVerified() {
        return this.isVerified;
    }

    public void setIsVerified(boolean isVerified) {
        this.isVerified = isVerified;
    }

    public int getNumberOfSubscribers() {
        return this.numberOfSubscribers;
    }

    public void setNumberOfSubscribers(int numberOfSubscribers) {
        this.numberOfSubscribers = numberOfSubscribers;
    }

    public String getFeaturedImage() {
        return this.featuredImage;
    }

    public void setFeaturedImage(String featuredImage) {
        this.featuredImage = featuredImage;
    }

    public String getPersistentMenu() {
        return this.persistentMenu;
    }

    public void setPersistentMenu(String persistentMenu) {
        this.persistentMenu = persistentMenu;
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddresCoordinates() {
        return this.addresCoordinates;
    }

    public void setAddresCoordinates(String addresCoordinates) {
        this.addresCoordinates = addresCoordinates;
    }

    public String getWelcomeImage() {
        return this.welcomeImage;
    }

    public void setWelcomeImage(String welcomeImage) {
        this.welcomeImage = welcomeImage;
    }

    public String getShortMessage() {
        return this.shortMessage;
    }

    public void setShortMessage(String shortMessage) {
        this.shortMessage = shortMessage;
    }

    public String getFirstMessage() {
        return this.firstMessage;
    }

    public void setFirstMessage(String firstMessage) {
        this.firstMessage = firstMessage;
    }

    /**
     * Passed by DbChatbotFactory.makeChatbot to the builder's setSubscribed; this class never
     * checks the flag against allowSubscribers.
     */
    public boolean getIsSubscribed() {
        return this.isSubscribed;
    }

    public void setIsSubscribed(boolean isSubscribed) {
        this.isSubscribed = isSubscribed;
    }

    /**
     * Unlike the getIs flags, the allow flags keep their plain names in the getters, mirroring the
     * allowCallABot() style of the Chatbot side.
     */
    public boolean getAllowCallABot() {
        return this.allowCallABot;
    }

    public void setAllowCallABot(boolean allowCallABot) {
        this.allowCallABot = allowCallABot;
    }

    /**
     * Any int stored through the constructor or the setter comes back unchanged.
     */
    public int getInformationStatus() {
        return this.informationStatus;
    }

    public void setInformationStatus(int informationStatus) {
        this.informationStatus = informationStatus;
    }

    /**
     * Null when the object was built with the no-argument constructor and never set.
     */
    public String getEtag() {
        return this.etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public long getExpirationDate() {
        return this.expirationDate;
    }

    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public boolean getAllowSubscribers() {
        return this.allowSubscribers;
    }

    public void setAllowSubscribers(boolean allowSubscribers) {
        this.allowSubscribers = allowSubscribers;
    }

    public boolean getAllowOperatorMessaging() {
        return this.allowOperatorMessaging;
    }

    /**
     * Like every setter here it only changes this object in memory.
     */
    public void setAllowOperatorMessaging(boolean allowOperatorMessaging) {
        this.allowOperatorMessaging = allowOperatorMessaging;
    }
}
