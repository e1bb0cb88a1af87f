package com.example;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

public class PasswordUtil {

    /**
     * One-way and deterministic: the SHA-256 of the password's UTF-8 bytes as lowercase hex, the
     * same value that "printf %s password | sha256sum" prints. -change_to_new_id takes this value.
     */
    public static String encryptPassword(String password) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return HexFormat.of().formatHex(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
    }
}
