package com.dravemex.cpresent;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int app_name = 2131623964;

        public static final int library_android_database_sqlcipher_author = 2131624027;

        public static final int library_android_database_sqlcipher_authorWebsite = 2131624028;

        public static final int library_android_database_sqlcipher_isOpenSource = 2131624029;

        public static final int library_android_database_sqlcipher_libraryDescription = 2131624030;

        public static final int library_android_database_sqlcipher_libraryName = 2131624031;

        public static final int library_android_database_sqlcipher_libraryVersion = 2131624032;

        public static final int library_android_database_sqlcipher_libraryWebsite = 2131624033;

        public static final int library_android_database_sqlcipher_licenseLink = 2131624034;

        public static final int library_android_database_sqlcipher_repositoryLink = 2131624035;
    }
}
