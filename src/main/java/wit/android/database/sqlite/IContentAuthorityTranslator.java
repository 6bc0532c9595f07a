package wit.android.database.sqlite;

import android.net.Uri;

/**
 * The Translator interface class, for translate URI of content authority to
 * the URI provided by Content Provider application.
 */
public interface IContentAuthorityTranslator {

    /**
     * Translate the URI of content authority.
     *
     * @param contentAuthority URI of content authority.
     * @return the translated URI of content authority
     */
    Uri translate(Uri contentAuthority);

}
