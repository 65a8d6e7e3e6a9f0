// Stand-in for the Intercom SDK's user attributes.
package io.intercom.android.sdk;

import java.util.HashMap;
import java.util.Map;

public final class UserAttributes {

    private final Map<String, Object> mAttributes;

    private UserAttributes(Map<String, Object> attributes) {
        mAttributes = attributes;
    }

    public static final class Builder {
        private final Map<String, Object> mAttributes = new HashMap<>();

        public Builder withEmail(String email) {
            mAttributes.put("email", email);
            return this;
        }

        public Builder withName(String name) {
            mAttributes.put("name", name);
            return this;
        }

        /**
         * Custom keys land in the top-level map here, while the Intercom SDK nests them under
         * custom_attributes.
         */
        public Builder withCustomAttribute(String key, Object value) {
            mAttributes.put(key, value);
            return this;
        }

        public Builder withCompany(Company company) {
            mAttributes.put("company", company);
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(mAttributes);
        }
    }
}
