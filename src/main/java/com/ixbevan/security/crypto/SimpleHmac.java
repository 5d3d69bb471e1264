package com.ixbevan.security.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Computes the MAC of the given bytes with one algorithm and key, as Base64 text. Not thread safe.
 */
public class SimpleHmac implements Function<byte[], String> {

	private final Mac mac;

	public SimpleHmac(String algorithm, byte[] key) throws NoSuchAlgorithmException, InvalidKeyException {
		mac = Mac.getInstance(algorithm);
		mac.init(new SecretKeySpec(key, algorithm));
	}

	@Override
	public String apply(byte[] bytes) {
		return Base64.getEncoder().encodeToString(mac.doFinal(bytes));
	}
}
