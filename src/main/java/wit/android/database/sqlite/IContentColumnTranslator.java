package wit.android.database.sqlite;

/**
 * The Translator interface class, for translate Column of content authority to
 * the Column provided by Content Provider application.
 */
public interface IContentColumnTranslator {

    /**
     * Translate the Column of content authority.
     *
     * @param columnName Column Name
     * @return the translated Column Name
     */
    String translate(String columnName);
}
