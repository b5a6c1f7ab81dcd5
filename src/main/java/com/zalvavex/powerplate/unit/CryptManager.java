/*
 * Builds and reads login tokens by encrypting the text "userId#millis" with a DES key, and
 * splitting the decrypted text back into the user id and the creation time. One key made per
 * instance serves both encrypt and decrypt.
 */
package com.zalvavex.powerplate.unit;

import java.util.Date;

import javax.crypto.SecretKey;

public class CryptManager {

    private CryptHelper cryptHelper = new CryptHelper();
    /**
     * This must stay below cryptHelper, because fields initialise in declaration order and
     * cryptHelper would still be null otherwise.
     */
    private SecretKey key = cryptHelper.createSecretKey("DES");

    public String encrypt(String sourceStr) {
        return this.cryptHelper.encryptToDES(key, sourceStr);
    }

    public String decrypt(String sourceStr) {
        return this.cryptHelper.decryptByDES(key, sourceStr);
    }

    // 这里是根据用户id，生成时间组成token
    public String produceUserToken(Long userId) {
        // For example, user 21193 at millis 1000 gives the encrypted form of "21193#1000".
        return encrypt(userId + "#" + System.currentTimeMillis());
    }

    // 这里是根据用户id，生成时间组成token
    public String produceUserToken(String userId) {
        return encrypt(userId + "#" + System.currentTimeMillis());
    }

    // 这里是根据用户id，生成时间组成token
    public String produceUserToken(Integer userId) {
        return encrypt(userId + "#" + System.currentTimeMillis());
    }

    public Date getUserLoginTime(String msgToken) {
        Date date = null;
        if (msgToken != null) {
            String[] keys = decrypt(msgToken).split("#");
            // An id containing '#' splits into more than two parts, so null is returned.
            if (keys.length == 2) {
                // A non-numeric second part makes Long.parseLong throw NumberFormatException.
                long time = Long.parseLong(keys[1]);
                date = new Date(time);
            }
        }
        return date;
    }

    public String getUserId(String msgToken) {
        String s = null;
        if (msgToken != null) {
            String[] keys = decrypt(msgToken).split("#");
            if (keys.length == 2) {
                s = keys[0];
            }
        }
        return s;
    }


    public static void main(String[] args) {
        CryptManager cm = new CryptManager();
        // This is a manual check that a token decrypts back to its input text.
        String token = cm.encrypt("21193#" + System.currentTimeMillis());
        System.out.println(token);

        String result = cm.decrypt(token);
        System.out.println(result);
    }

}
