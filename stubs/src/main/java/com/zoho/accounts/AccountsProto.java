/* Stand-in for the sign-in service's message types: value holders with builders, sent nowhere because the service is not available. */
package com.zoho.accounts;

import com.zoho.protobuf.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AccountsProto {

    private AccountsProto() {
    }

    /** Field values of a built message, by field name. */
    abstract static class Fields implements Message {

        final Map<String, Object> values;

        Fields(Map<String, Object> values) {
            this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + values;
        }
    }

    abstract static class FieldsBuilder<B extends FieldsBuilder<B>> {

        final Map<String, Object> values = new LinkedHashMap<>();

        @SuppressWarnings("unchecked")
        B set(String field, Object value) {
            values.put(field, value);
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        B add(String field, Object value) {
            ((List<Object>) values.computeIfAbsent(field, k -> new ArrayList<>())).add(value);
            return (B) this;
        }
    }

    public static final class Account {

        private Account() {
        }

        public static final class User extends Fields {

            private User(Builder builder) {
                super(builder.values);
            }

            public static Builder newBuilder() {
                return new Builder();
            }

            public static final class Builder extends FieldsBuilder<Builder> {
                public Builder setFirstName(String value) { return set("firstName", value); }
                public Builder setLastName(String value) { return set("lastName", value); }
                public Builder setDisplayName(String value) { return set("displayName", value); }
                public Builder setUserRole(int value) { return set("userRole", value); }
                public Builder setDateOfJoining(long value) { return set("dateOfJoining", value); }
                public Builder setAboutMe(String value) { return set("aboutMe", value); }
                public Builder setGender(String value) { return set("gender", value); }
                public Builder setLanguageCode(String value) { return set("languageCode", value); }
                public Builder setPassword(Password value) { return set("password", value); }
                public Builder addUserEmail(UserEmail value) { return add("userEmail", value); }
                public Builder addAddress(Address value) { return add("address", value); }
                public Builder setUserExtendedInfo(UserExtendedInfo value) { return set("userExtendedInfo", value); }
                public Builder setUserLocation(UserLocation value) { return set("userLocation", value); }
                public Builder setUserStatus(int value) { return set("userStatus", value); }
                public Builder setUserType(String value) { return set("userType", value); }

                public User build() {
                    return new User(this);
                }
            }

            public static final class UserExtendedInfo extends Fields {

                private UserExtendedInfo(Builder builder) {
                    super(builder.values);
                }

                public static Builder newBuilder() {
                    return new Builder();
                }

                public static final class Builder extends FieldsBuilder<Builder> {
                    public Builder setEmployeeId(String value) { return set("employeeId", value); }
                    public Builder setManagerZuid(String value) { return set("managerZuid", value); }
                    public Builder setLockedUntil(long value) { return set("lockedUntil", value); }

                    public UserExtendedInfo build() {
                        return new UserExtendedInfo(this);
                    }
                }
            }

            public static final class Address extends Fields {

                private Address(Builder builder) {
                    super(builder.values);
                }

                public static Builder newBuilder() {
                    return new Builder();
                }

                public static final class Builder extends FieldsBuilder<Builder> {
                    public Builder setAddressType(int value) { return set("addressType", value); }
                    public Builder setStreetAddress(String value) { return set("streetAddress", value); }
                    public Builder setPostBox(String value) { return set("postBox", value); }
                    public Builder setCity(String value) { return set("city", value); }
                    public Builder setState(String value) { return set("state", value); }
                    public Builder setPostalCode(String value) { return set("postalCode", value); }
                    public Builder setPhone(String value) { return set("phone", value); }
                    public Builder setCountry(String value) { return set("country", value); }
                    public Builder setMobile(String value) { return set("mobile", value); }
                    public Builder setCompanyName(String value) { return set("companyName", value); }
                    public Builder setJobTitle(String value) { return set("jobTitle", value); }
                    public Builder setSeatingLocation(String value) { return set("seatingLocation", value); }
                    public Builder setFax(String value) { return set("fax", value); }

                    public Address build() {
                        return new Address(this);
                    }
                }
            }

            public static final class UserLocation extends Fields {

                private UserLocation(Builder builder) {
                    super(builder.values);
                }

                public static Builder newBuilder() {
                    return new Builder();
                }

                public static final class Builder extends FieldsBuilder<Builder> {
                    public Builder setLocationNameApl(String value) { return set("locationNameApl", value); }
                    public Builder setZuid(String value) { return set("zuid", value); }

                    public UserLocation build() {
                        return new UserLocation(this);
                    }
                }
            }

            public static final class UserEmail extends Fields {

                private UserEmail(Builder builder) {
                    super(builder.values);
                }

                public static Builder newBuilder() {
                    return new Builder();
                }

                public static final class Builder extends FieldsBuilder<Builder> {
                    public Builder setEmailId(String value) { return set("emailId", value); }
                    public Builder setIsPrimary(boolean value) { return set("isPrimary", value); }

                    public UserEmail build() {
                        return new UserEmail(this);
                    }
                }
            }

            public static final class Password extends Fields {

                private Password(Builder builder) {
                    super(builder.values);
                }

                public static Builder newBuilder() {
                    return new Builder();
                }

                public static final class Builder extends FieldsBuilder<Builder> {
                    public Builder setPassword(String value) { return set("password", value); }

                    public Password build() {
                        return new Password(this);
                    }
                }
            }
        }

        /** An account of this service inside an org, as the accounts service returns it. */
        public static final class AppAccount extends Fields {

            private AppAccount(Map<String, Object> values) {
                super(values);
            }

            public String getZaaid() {
                return (String) values.get("zaaid");
            }
        }

        /** A sign-in domain of an org, as the accounts service returns it. */
        public static final class AuthDomain extends Fields {

            private AuthDomain(Map<String, Object> values) {
                super(values);
            }

            public String getDomainName() {
                return (String) values.get("domainName");
            }

            public static final class UserDomain extends Fields {

                private UserDomain(Builder builder) {
                    super(builder.values);
                }

                public static Builder newBuilder() {
                    return new Builder();
                }

                public static final class Builder extends FieldsBuilder<Builder> {
                    public Builder setZuid(String value) { return set("zuid", value); }
                    public Builder setZidType(int value) { return set("zidType", value); }
                    public Builder setIsExcluded(boolean value) { return set("isExcluded", value); }

                    public UserDomain build() {
                        return new UserDomain(this);
                    }
                }
            }
        }
    }
}
