package wit.android.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the field as a <em>constant</em> associated with a given Android SDK related feature.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.FIELD})
public @interface SdkConstant {

    /**
     * The type of constant that is tagged.
     *
     * @return Constant type
     */
    SdkConstantType value();

    // Kinds of constant a field can be tagged with. The annotation has SOURCE retention, so the
    // tag exists only in source. It is discarded at compile time and cannot be read by reflection
    // at runtime.
    enum SdkConstantType {
        /**
         * Denotes a <em>constant</em> intended to be used as the action for
         * an activity specified via the {@link android.content.Intent} mechanism.<br/>
         *
         **/
        ACTIVITY_INTENT_ACTION,

        /**
         * Denotes a <em>constant</em> intended to be used as the action for
         * a broadcast received via the {@link android.content.Intent} mechanism.<br/>
         *
         */
        BROADCAST_INTENT_ACTION,

        /**
         * Denotes a <em>constant</em> intended to be used as the action for
         * a service specified via the {@link android.content.Intent} mechanism.<br/>
         *
         */
        SERVICE_ACTION,

        /**
         * Denotes a <em>constant</em> intended to be used as an Intent category,
         * for example a category when launching an activity.<br/>
         *
         * See {@link android.content.Intent#addCategory}
         */
        INTENT_CATEGORY,

        /**
         * Denotes a <em>feature</em> in the app, intended to be used with a
         * {@link android.content.pm.PackageManager} call such as
         * {@link android.content.pm.PackageManager#hasSystemFeature}
         * and {@link android.content.pm.PackageManager#getSystemAvailableFeatures()}.<br/>
         *
         */
        FEATURE,
    }
}
