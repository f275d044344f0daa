/*
 * Gathers the details of a new kid and their watch into one request body, which can only be built
 * through the nested builder because the constructor is private. A caller creates the builder with
 * the watch IMEI and chains setters that each return the same builder. It then calls build(),
 * which copies every builder field into a fresh body.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

/*
 * add kid, body
 */
public class AddKidRequestBody {
    String profile;
    String nickname;
    String watch_imei;
    String phone;
    String relationship;
    long birthday;
    String gender;
    int height;
    int weight;
    String location_icon;
    String access_token;
    String watch_number;
    String user_profile;
    int timezone;
    String lang;
    /**
     * This initializer is overwritten by the constructor, which always copies the builder's flag.
     */
    boolean time_format=true;
    int tz;

    /**
     * Copies the builder's values field by field and keeps no link to the builder, so later setter
     * calls on the same builder do not change a body already built.
     */
    private AddKidRequestBody(AddkidRequestBodyBuilder builder) {
        this.profile = builder.profile;
        this.nickname = builder.nickname;
        this.watch_imei = builder.watch_imei;
        this.phone = builder.phone;
        this.relationship = builder.relationship;
        this.birthday = builder.age;
        this.gender = builder.gender;
        this.height = builder.height;
        this.weight = builder.weight;
        this.location_icon = builder.location_icon;
        this.access_token = builder.access_token;
        this.watch_number = builder.watch_number;
        this.user_profile = builder.user_profile;
        this.timezone = builder.timezone;
        this.lang = builder.lang;
        this.time_format = builder.time_format;
        this.tz = builder.tz;
    }

    /**
     * Starts every optional text field at an empty string and every number at zero, so a body
     * built with only the IMEI carries no null apart from a null IMEI itself.
     */
    public static class AddkidRequestBodyBuilder {
        private String profile = "";
        private String nickname = "";
        private String watch_imei;
        private String phone = "";
        private String relationship = "";
        private long age = 0;
        private String gender = "";
        private int height = 0;
        private int weight = 0;
        private String location_icon = "";
        private String access_token = "";
        private String watch_number = "";
        private String user_profile = "";
        private int timezone = 0;
        /**
         * Language defaults to "en" and the time-format flag to true unless language() or
         * timeFormat() changes them.
         */
        private String lang = "en";
        private boolean time_format = true;
        private int tz = 0;
        /**
         * The IMEI is the one value the builder requires, so it is taken here rather than through
         * a setter.
         */
        public AddkidRequestBodyBuilder(String watch_imei) {
            this.watch_imei = watch_imei;
        }

        public AddkidRequestBodyBuilder profile(String profile) {
            this.profile = profile;
            return this;
        }

        public AddkidRequestBodyBuilder nickname(String nickname) {
            this.nickname = nickname;
            return this;
        }

        public AddkidRequestBodyBuilder phone(String phone) {
            this.phone = phone;
            return this;
        }

        public AddkidRequestBodyBuilder relationship(String relationship) {
            this.relationship = relationship;
            return this;
        }

        public AddkidRequestBodyBuilder age(long age) {
            this.age = age;
            return this;
        }

        public AddkidRequestBodyBuilder gender(String gender) {
            this.gender = gender;
            return this;
        }

        public AddkidRequestBodyBuilder height(int height) {
            this.height = height;
            return this;
        }

        public AddkidRequestBodyBuilder weight(int weight) {
            this.weight = weight;
            return this;
        }

        public AddkidRequestBodyBuilder location_icon(String location_icon) {
            this.location_icon = location_icon;
            return this;
        }

        public AddkidRequestBodyBuilder access_token(String access_token) {
            this.access_token = access_token;
            return this;
        }

        public AddkidRequestBodyBuilder user_profile(String user_profile) {
            this.user_profile = user_profile;
            return this;
        }

        public AddkidRequestBodyBuilder watch_number(String watch_number) {
            this.watch_number = watch_number;
            return this;
        }

        public AddkidRequestBodyBuilder timezone(int tz) {
            this.tz = tz;
            return this;
        }

        public AddkidRequestBodyBuilder language(String lang) {
            this.lang = lang;
            return this;
        }

        public AddkidRequestBodyBuilder timeFormat(boolean time_format) {
            this.time_format = time_format;
            return this;
        }

        /**
         * Each call makes a new body from the builder's current values, so one builder can produce
         * several bodies, for example with the IMEI fixed and a different nickname each time.
         */
        public AddKidRequestBody build() {
            return new AddKidRequestBody(this);
        }
    }
}
