/*
 * The result of an update check: whether the check succeeded and whether an update was found, plus
 * a URL, description, mandatory flag, numeric code and version. The constructor sets only the
 * success flag and starts updateFound as false. The other fields stay null, false or 0 until their
 * setters run.
 */
package com.calmetra.wmc.update;

public class UpdateResponse {

    private String url;
    private String description;
    private boolean mandatory;
    /**
     * Has a setter but no getter, so outside code sees it only through toString.
     */
    private int code;
    private String version;

    private boolean success;
    private boolean updateFound;

    /**
     * The explicit super() call adds nothing beyond the implicit Object constructor.
     */
    public UpdateResponse( boolean success ) {
        super();
        this.success = success;
        updateFound = false;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl( String url ) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory( boolean mandatory ) {
        this.mandatory = mandatory;
    }

    public void setSuccess( boolean success ) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isUpdateFound() {
        return updateFound;
    }

    public void setUpdateFound( boolean updateFound ) {
        this.updateFound = updateFound;
    }

    public void setCode( int code ) {
        this.code = code;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion( String version ) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Lists every field, including code, in one line; unset strings print as null.
        return "UpdateResponse [success=" + success + ", updateFound=" + updateFound + ", url=" + url + ", description=" + description + ", mandatory="
                + mandatory + ", code=" + code + ", version=" + version + "]";
    }
}
