package lanvaVia;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Keys travel as one line of Base64 each: the public key in X.509, the private key in PKCS#8.
 * A 1024-bit key turns every cell into one RSA block of 172 Base64 characters.
 */
public class RSA {

  private String privKey = "";
  private String pubKey = "";
  private PrivateKey privateKey;
  private PublicKey publicKey;

  // Erzeuge ein neues Schlüsselpaar mit 1024 Bit.
  public void init() throws Exception {
	KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
	generator.initialize(1024);
	KeyPair keyPair = generator.generateKeyPair();
	privKey = Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
	pubKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
  }

  public String getPrivKey() {
	return privKey;
  }

  public String getPubKey() {
	return pubKey;
  }

  public void setPrivKey(String privKey) {
	this.privKey = privKey;
  }

  public void setPubKey(String pubKey) {
	this.pubKey = pubKey;
  }

  public void initFromStrings() throws Exception {
	KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pubKey)));
	// Without PrivKeyCsv.txt the private key is empty; encryption goes on without it.
	if ( !privKey.trim().equals("") ) {
	  privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privKey)));
	}
  }

  // Both directions use ISO-8859-1, the charset of the CSV files, so every character fits in one byte.
  public String encrypt(String text) throws Exception {
	Cipher cipher = Cipher.getInstance("RSA");
	cipher.init(Cipher.ENCRYPT_MODE, publicKey);
	return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.ISO_8859_1)));
  }

  public String decrypt(String text) throws Exception {
	Cipher cipher = Cipher.getInstance("RSA");
	cipher.init(Cipher.DECRYPT_MODE, privateKey);
	return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.ISO_8859_1);
  }
}
