// Stand-in for the chat SDK's co.omarhaj.core.session.Configuration (Chat SDK v4, renamed; not served): the
// settings the app hands to ChatSDK.initialize. The stand-in acts on the root path (one chat store per path),
// public room creation and the public room lifetime; the push and maps settings are kept as given.
package co.omarhaj.core.session;

public final class Configuration {
    public final String firebaseRootPath;
    public final String googleMapsApiKey;
    public final boolean publicRoomCreationEnabled;
    public final String pushNotificationSound;
    public final boolean pushNotificationsForPublicChatRoomsEnabled;
    public final boolean backgroundPushTestModeEnabled;
    public final long publicChatRoomLifetimeMinutes;

    private Configuration(Builder b) {
        firebaseRootPath = b.firebaseRootPath;
        googleMapsApiKey = b.googleMapsApiKey;
        publicRoomCreationEnabled = b.publicRoomCreationEnabled;
        pushNotificationSound = b.pushNotificationSound;
        pushNotificationsForPublicChatRoomsEnabled = b.pushNotificationsForPublicChatRoomsEnabled;
        backgroundPushTestModeEnabled = b.backgroundPushTestModeEnabled;
        publicChatRoomLifetimeMinutes = b.publicChatRoomLifetimeMinutes;
    }

    public static final class Builder {
        private String firebaseRootPath = "default";
        private String googleMapsApiKey;
        private boolean publicRoomCreationEnabled;
        private String pushNotificationSound;
        private boolean pushNotificationsForPublicChatRoomsEnabled = true;
        private boolean backgroundPushTestModeEnabled;
        private long publicChatRoomLifetimeMinutes;

        public Builder firebaseRootPath(String path) {
            firebaseRootPath = path;
            return this;
        }

        public Builder googleMaps(String apiKey) {
            googleMapsApiKey = apiKey;
            return this;
        }

        public Builder publicRoomCreationEnabled(boolean enabled) {
            publicRoomCreationEnabled = enabled;
            return this;
        }

        public Builder pushNotificationSound(String sound) {
            pushNotificationSound = sound;
            return this;
        }

        public Builder pushNotificationsForPublicChatRoomsEnabled(boolean enabled) {
            pushNotificationsForPublicChatRoomsEnabled = enabled;
            return this;
        }

        public Builder backgroundPushTestModeEnabled(boolean enabled) {
            backgroundPushTestModeEnabled = enabled;
            return this;
        }

        /** Public rooms older than this are no longer listed; 0 keeps them for ever. */
        public Builder publicChatRoomLifetimeMinutes(long minutes) {
            publicChatRoomLifetimeMinutes = minutes;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
