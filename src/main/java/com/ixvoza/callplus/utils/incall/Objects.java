package com.ixvoza.callplus.utils.incall;

/**
 * Object helpers of the in-call code.
 */
public final class Objects {

    private Objects() {
    }

    /** Builds "ClassName{name=value, ...}" for logs. */
    public static ToStringHelper toStringHelper(Object self) {
        return new ToStringHelper(self.getClass().getSimpleName());
    }

    public static final class ToStringHelper {

        private final StringBuilder mBuilder;
        private boolean mFirst = true;

        private ToStringHelper(String className) {
            mBuilder = new StringBuilder(className).append('{');
        }

        public ToStringHelper add(String name, Object value) {
            if (!mFirst) {
                mBuilder.append(", ");
            }
            mFirst = false;
            mBuilder.append(name).append('=').append(value);
            return this;
        }

        @Override
        public String toString() {
            return mBuilder.toString() + '}';
        }
    }
}
