/*
 * Holds one conversation card, either a location or a file item, with its transfer status and
 * progress, and carries it through a Parcel. Cards come from the static factories or from
 * fromTransfer, which turns a transfer's info and state into a card with an internal id and a
 * CardStatus; the other fields are filled in through setters afterwards. writeToParcel and the
 * Parcel constructor must walk the fields in the same order, or every later field is read into the
 * wrong slot.
 */
package com.ixvoza.callplus.component.cards;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixvoza.callplus.utils.ParcelUtils;
import com.ixvoza.callplus.utils.transfer.TransferInfo;
import com.ixvoza.callplus.utils.transfer.incall.InCallGenericInfo;

public class Card implements Parcelable {
    /**
     * -1 means no history entry; setHistoryEntryId maps null to it.
     */
    protected int historyEntryId = -1;

    protected Card$InternalId internalId;
    private int cardType;
    private Double lat;
    private Double lon;
    private String text;
    private String fileName;
    private long fileSize;
    private final boolean incoming;
    private long insertionTime;
    private String fileUrl;
    private String thumbnailUrl;
    private CardStatus cardStatus;
    private int progress = 0;
    private String mimeType;
    private String addressTitle;
    private String addressSubtitle;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(historyEntryId);
        // The id is written as a nested Parcelable, so reading it back needs a class loader that
        // can find Card$InternalId.
        out.writeParcelable(internalId, 0);
        out.writeInt(cardType);
        ParcelUtils.writeNullableDouble(out, lat);
        ParcelUtils.writeNullableDouble(out, lon);
        out.writeString(text);
        out.writeString(fileName);
        out.writeLong(fileSize);
        ParcelUtils.writeBoolean(out, incoming);
        out.writeLong(insertionTime);
        // The status travels as its enum name, and null stays null; on read, valueOf throws
        // IllegalArgumentException for a name the enum lacks.
        out.writeString(cardStatus == null ? null : cardStatus.name());
        out.writeInt(progress);
        out.writeString(addressTitle);
        out.writeString(addressSubtitle);
        out.writeString(mimeType);
        out.writeString(fileUrl);
        out.writeString(thumbnailUrl);
    }

    public static final Parcelable.Creator CREATOR = new CardCreator();

    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    Card(Parcel in) {
        historyEntryId = in.readInt();
        internalId = in.readParcelable(Card$InternalId.class.getClassLoader());
        cardType = in.readInt();
        lat = ParcelUtils.readNullableDouble(in);
        lon = ParcelUtils.readNullableDouble(in);
        text = in.readString();
        fileName = in.readString();
        fileSize = in.readLong();
        incoming = ParcelUtils.readBoolean(in);
        insertionTime = in.readLong();
        String cs = in.readString();
        cardStatus = cs == null ? null : CardStatus.valueOf(cs);
        progress = in.readInt();
        addressTitle = in.readString();
        addressSubtitle = in.readString();
        mimeType = in.readString();
        fileUrl = in.readString();
        thumbnailUrl = in.readString();
    }

    @Override
    public String toString() {
        // Debug text only; the mime type and the URLs are left out.
        StringBuilder sb = new StringBuilder("Card: [");
        sb.append("historyEntryId: ").append(historyEntryId);
        sb.append(" mInternalId: ").append(internalId);
        sb.append(" mCardType: ").append(cardType);
        sb.append(" mLat: ").append(lat);
        sb.append(" mLon: ").append(lon);
        sb.append(" mText: ").append(text);
        sb.append(" mFileName: ").append(fileName);
        sb.append(" mFileSize: ").append(fileSize);
        sb.append(" mIncoming: ").append(incoming);
        sb.append(" mInsertionTime: ").append(insertionTime);
        sb.append(" mCardStatus: ").append(cardStatus);
        sb.append(" mProgress: ").append(progress);
        sb.append(" mAddressTitle: ").append(addressTitle);
        sb.append(" mAddressSubtitle: ").append(addressSubtitle);
        return sb.append(']').toString();
    }

    public static Card fromTransfer(com.ixvoza.callplus.utils.transfer.Transfer s) {
        Card card = null;
        TransferInfo info = s.info;

        // Only image files become cards: an InCallFileInfo whose mime type does not start with
        // image/ leaves card null, and so does any other kind of info.
        if (info instanceof com.ixvoza.callplus.utils.transfer.incall.InCallFileInfo) {
            com.ixvoza.callplus.utils.transfer.incall.InCallFileInfo ii = (com.ixvoza.callplus.utils.transfer.incall.InCallFileInfo) info;
            if (null != ii) {
                if (ii.mimeType.startsWith("image/")) {
                    card = Card.createFileCard(s.incoming, s.time, ii.fileName, ii.fileSize, ii.mimeType, null, null);
                    card.setInternalId(new Card$InternalId(ii.fileName));
                }
            }
        } else if (info instanceof com.ixvoza.callplus.utils.transfer.incall.InCallLocationInfo) {
            com.ixvoza.callplus.utils.transfer.incall.InCallLocationInfo li = (com.ixvoza.callplus.utils.transfer.incall.InCallLocationInfo) info;
            // A location needs an id to become a card; a missing location still gives a card with
            // null coordinates, and the address pair, when present, fills the title and subtitle.
            if (li.id != null) {
                if (li.location == null) {
                    card = Card.createLocationCard(s.incoming, s.time, null, null);
                } else {
                    card = Card.createLocationCard(s.incoming, s.time, (Double) li.location.first, (Double) li.location.second);
                }

                card.setInternalId(new Card$InternalId(li.id));
                if (li.address != null) {
                    card.setAddressTitle((String) li.address.first);
                    card.setAddressSubtitle((String) li.address.second);
                }
            } else if (info instanceof InCallGenericInfo) {
            }
        }

        if (card != null) {
            // The status follows direction: IDLE marks an outgoing card UPLOADING but falls
            // through to UNKNOWN for an incoming one, while a TRANSFERRED incoming card becomes
            // DOWNLOADED.
            switch (s.state) {
                case IDLE:
                    if (!s.incoming) {
                        card.setCardStatus(CardStatus.UPLOADING);
                        break;
                    }
                    // fall through to default
                default:
                    card.setCardStatus(CardStatus.UNKNOWN);
                    break;
                case TRANSFERRING:
                    card.setCardStatus(s.incoming ? CardStatus.DOWNLOADING : CardStatus.UPLOADING);
                    break;
                case TRANSFERRED:
                    card.setCardStatus(s.incoming ? CardStatus.DOWNLOADED : CardStatus.UPLOADED);
                    break;
                case FAILED:
                    card.setCardStatus(s.incoming ? CardStatus.FAILED_DOWNLOAD : CardStatus.FAILED_UPLOAD);
                    break;
            }
        }

        return card;
    }

    /**
     * Type 1 marks location cards and type 2 file cards; the composer card factories use the same
     * numbers.
     */
    public static Card createLocationCard(boolean incoming, long insertionTime, Double lat, Double lon) {
        return new Card(incoming, 1, insertionTime, lat, lon);
    }

    public static Card createFileCard(boolean incoming, long insertionTime, String fileName, long fileSize, String mimeType, String fileUrl, String thumbnailUrl) {
        return new Card(incoming, 2, insertionTime, fileName, fileSize, mimeType, fileUrl, thumbnailUrl);
    }

    /**
     * Every other constructor chains to this one; fields it does not set keep Java defaults, so
     * the status starts null and the progress starts at 0.
     */
    protected Card(boolean incoming, int cardType, long insertionTime) {
        this.incoming = incoming;
        this.cardType = cardType;
        this.insertionTime = insertionTime;
    }

    protected Card(boolean incoming, int cardType, long insertionTime, String text) {
        this(incoming, cardType, insertionTime);
        this.text = text;
    }

    protected Card(boolean incoming, int cardType, long insertionTime, String fileName, long fileSize, String mimeType, String fileUrl, String thumbnailUrl) {
        this(incoming, cardType, insertionTime);
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.mimeType = mimeType;
        this.fileUrl = fileUrl;
        this.thumbnailUrl = thumbnailUrl;
    }

    protected Card(boolean incoming, int cardType, long insertionTime, Double lat, Double lon) {
        this(incoming, cardType, insertionTime);
        this.lat = lat;
        this.lon = lon;
    }

    public String getText() {
        return text;
    }

    public String getAddressTitle() {
        return addressTitle;
    }

    public void setAddressTitle(String addressTitle) {
        this.addressTitle = addressTitle;
    }

    public String getAddressSubtitle() {
        return addressSubtitle;
    }

    public void setAddressSubtitle(String addressSubtitle) {
        this.addressSubtitle = addressSubtitle;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public int getCardType() {
        return cardType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Boxes the stored primitive, so the result is never null.
     */
    public Long getInsertionTime() {
        return insertionTime;
    }

    public int getHistoryEntryId() {
        return historyEntryId;
    }

    public void setHistoryEntryId(Integer historyEntryId) {
        this.historyEntryId = null == historyEntryId ? -1 : historyEntryId.intValue();
    }

    public void setInternalId(Card$InternalId mInternalId) {
        this.internalId = mInternalId;
    }

    public Card$InternalId getInternalId() {
        return internalId;
    }

    public CardStatus getCardStatus() {
        return cardStatus;
    }

    public void setCardStatus(CardStatus cardStatus) {
        this.cardStatus = cardStatus;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }
}
