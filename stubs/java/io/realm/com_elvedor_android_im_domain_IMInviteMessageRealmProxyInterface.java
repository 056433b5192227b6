package io.realm;

/**
 * Part of the in-memory Realm replacement: the accessor interface Realm's bytecode transformer gives
 * IMInviteMessage (written in that shape); the replacement reads the fields directly.
 */
public interface com_elvedor_android_im_domain_IMInviteMessageRealmProxyInterface {
    String realmGet$groupId();

    void realmSet$groupId(String value);

    String realmGet$groupName();

    void realmSet$groupName(String value);

    String realmGet$reason();

    void realmSet$reason(String value);

    String realmGet$from();

    void realmSet$from(String value);

    String realmGet$status();

    void realmSet$status(String value);

    long realmGet$time();

    void realmSet$time(long value);

    String realmGet$groupInviter();

    void realmSet$groupInviter(String value);
}
