// Stand-in for the Intercom SDK's company attributes.
package io.intercom.android.sdk;

import java.util.HashMap;
import java.util.Map;

public final class Company {

    private final Map<String, Object> mAttributes;

    private Company(Map<String, Object> attributes) {
        mAttributes = attributes;
    }

    public static final class Builder {
        private final Map<String, Object> mAttributes = new HashMap<>();

        public Builder withCompanyId(String companyId) {
            mAttributes.put("company_id", companyId);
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

        public Builder withCreatedAt(Long createdAt) {
            mAttributes.put("created_at", createdAt);
            return this;
        }

        public Company build() {
            return new Company(mAttributes);
        }
    }
}
