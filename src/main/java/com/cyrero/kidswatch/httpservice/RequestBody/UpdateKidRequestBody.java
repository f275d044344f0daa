/*
 * Assembles an update for one kid's profile, watch details, body measures, birthday, language and
 * time settings through a builder. Callers create UpdateKidRequestBodyBuilder with the kid ID,
 * chain the setters they need in any order, then call build(), which hands the builder to the
 * private constructor to copy its fields. Because the builder seeds most text fields with "",
 * unset text goes out empty rather than null.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

public class UpdateKidRequestBody {
    String  kid_id,
            profile,
            nickname,
            watch_imei,
            phone,
            gender,
            access_token,
            watch_number,
            location_icon,
            relationship;
    long    birthday;
    int     height, weight, tz;
    /**
     * Starts as "" but is always overwritten by the builder's lang, so a null passed to lang()
     * comes through as null.
     */
    private String lang = "";
    private int timezone;
    private boolean time_format;
    /**
     * Only reachable through build(); the builder's age value is copied into birthday unchanged.
     */
    private UpdateKidRequestBody(UpdateKidRequestBodyBuilder builder){
        this.kid_id = builder.kid_id;
        this.profile = builder.profile;
        this.nickname = builder.nickname;
        this.watch_imei = builder.watch_imei;
        this.phone = builder.phone;
        this.relationship = builder.relationship;
        this.birthday = builder.age;
        this.gender = builder.gender;
        this.height = builder.height;
        this.weight = builder.weight;
        this.access_token = builder.access_token;
        this.watch_number = builder.watch_number;
        this.location_icon = builder.location_icon;
        this.lang = builder.lang;
        this.timezone = builder.timezone;
        this.time_format = builder.time_format;
        this.tz = builder.tz;
    }

    public static class UpdateKidRequestBodyBuilder{
        private String kid_id, profile, nickname,
                watch_imei,
                phone,
                gender,
                location_icon,
                access_token, watch_number,
                relationship;
        private long age;
        private int height, weight;
        private String lang = "";
        private int timezone;
        private boolean time_format;
        int tz;
        /**
         * Seeds the text fields with "" and the numbers with 0, and sets time_format to true.
         * watch_imei is left null unless watch_imei() is called, and kid_id takes id as given,
         * null included.
         */
        public UpdateKidRequestBodyBuilder(String id){
            this.profile = "";
            this.nickname = "";
            this.phone = "";
            this.relationship = "";
            this.age = 0L;
            this.gender = "";
            this.height = this.weight = 0;
            this.location_icon = "";
            this.access_token = "";
            this.watch_number = "";
            // time_format defaults to true, so timeFormat(false) must be called for false to be
            // sent.
            this.time_format = true;
            this.kid_id = id;
        }
        /**
         * Each setter returns this so calls can chain; calling one twice keeps only the last
         * value.
         */
        public UpdateKidRequestBodyBuilder watch_imei(String imei){
            this.watch_imei = imei;
            return this;
        }

        public UpdateKidRequestBodyBuilder profile(String profile){
            this.profile = profile;
            return this;
        }

        public UpdateKidRequestBodyBuilder nickname(String nickname){
            this.nickname = nickname;
            return this;
        }

        public UpdateKidRequestBodyBuilder phone(String phone){
            this.phone = phone;
            return this;
        }

        public UpdateKidRequestBodyBuilder relationship(String relationship) {
            this.relationship = relationship;
            return this;
        }

        /**
         * This value becomes birthday in the built body; it stays 0L if never set.
         */
        public UpdateKidRequestBodyBuilder age(long age) {
            this.age = age;
            return this;
        }

        public UpdateKidRequestBodyBuilder gender(String gender){
            this.gender = gender;
            return this;
        }

        public UpdateKidRequestBodyBuilder height(int height){
            this.height = height;
            return this;
        }

        public UpdateKidRequestBodyBuilder weight(int weight){
            this.weight = weight;
            return this;
        }

        public UpdateKidRequestBodyBuilder location_icon(String icon){
            this.location_icon = icon;
            return this;
        }

        public UpdateKidRequestBodyBuilder access_token(String token){
            this.access_token = token;
            return this;
        }

        public UpdateKidRequestBodyBuilder watch_number(String number){
            this.watch_number = number;
            return this;
        }

        public UpdateKidRequestBodyBuilder lang(String lang) {
            this.lang = lang;
            return this;
        }

        public UpdateKidRequestBodyBuilder timezone(int timezone) {
            this.tz = timezone;
            return this;
        }

        public UpdateKidRequestBodyBuilder timeFormat(boolean timeFormat){
            this.time_format = timeFormat;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new body from the builder's current
         * values, so one builder can yield several variants.
         */
        public UpdateKidRequestBody build(){
            return new UpdateKidRequestBody(this);
        }
    }
}
