/*
 * Builds an HS256-signed JSON Web Token that carries the given six values as claims, with a key
 * made from the secretKey field's bytes. The token expires 20 minutes after the call and is
 * returned with the prefix "JWT ".
 */
package com.velvitra;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.Key;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

public class JWTEncoder {
    String jws= "";
    private String secretKey = "JWT_SECRET_KEY_PLACEHOLDER_0000000000000000000000";

    public String getJwt(String sid, String tableNumber, String deviceId, String name, String padId, String birthtime) {
        byte[] secretBytes;
        // getBytes() uses the platform default charset, which fixes the key bytes.
        secretBytes = secretKey.getBytes();
        Key signingkey = new SecretKeySpec(secretBytes,SignatureAlgorithm.HS256.getJcaName());

        Calendar cal = Calendar.getInstance();
        // A call at 10:00 gives a token that expires at 10:20.
        cal.add(Calendar.MINUTE,20); //Bei welchem zeitinkrement der token expired
        Date expiration = cal.getTime();
        //Erstelle jetzt das jwt token
        jws = Jwts.builder().setIssuer("ExampleIssuer").claim("sid", sid).claim("tableNumber", tableNumber)
                .claim("deviceId",deviceId).claim("name",name).claim("padId",padId).claim("birthtime",birthtime).setExpiration(expiration).signWith(signingkey).compact();

        return "JWT " + jws;

    }
}
