/*
 * Produces stored password hashes and checks a salted, masked hash against a stored one. encrypt
 * hashes the password with SHA-1 twice and stores the result either as SHA1SHA1:* followed by hex
 * or, when an AES key was given, as aes256pk: followed by the encoded AES encryption of the hash.
 * Values that already carry either prefix pass through unchanged. verify turns the stored value
 * back into bytes with decodeHash, then checks it against a digest derived from the salt, the mask
 * and those bytes.
 */
package AlmeVio;

import java.io.ByteArrayOutputStream;

final class PasswordEncryptor extends PasswordCodec {
   private byte[] mask;
   private byte[] salt;
   private String encodedHash;
   private AesEncryptor aesEncryptor;
   private byte[] aesKey;

   public PasswordEncryptor(byte[] aesKey) throws Exception {
      // With an empty mask and no stored hash, verify on this instance returns true.
      this(new byte[0], new byte[0], null, aesKey);
   }

   public PasswordEncryptor(byte[] mask, byte[] salt, String encodedHash, byte[] aesKey) throws Exception {
      this.mask = mask;
      this.salt = salt;
      this.encodedHash = encodedHash;
      // Without an AES key, encrypt falls back to the hex form and decodeHash rejects aes256pk
      // values.
      if(aesKey != null) {
         this.aesKey = aesKey;
         this.aesEncryptor = new AesEncryptor();
      }

   }

   @Override
   public String encrypt(String password) throws Exception {
      if(null == password) {
         return null;
      } else if(password.startsWith("SHA1SHA1:")) {
         return password;
      } else if(password.startsWith("aes256pk:")) {
         return password;
      } else {
         HashAlgorithm digest = Digests.sha1();
         byte[] hash = PlatformUtils.getBytes(password, "utf-8");
         hash = digest.digest(hash);
         hash = digest.digest(hash);
         return this.aesEncryptor == null?toSha1Hex(hash):"aes256pk:" + PlatformUtils.encodeBytes(this.aesEncryptor.encrypt(this.aesKey, hash));
      }
   }

   public static String toSha1Hex(byte[] bytes) {
      StringBuilder builder = new StringBuilder();
      builder.append("*");

      for(int i = 0; i < bytes.length; ++i) {
         // OR with -256 forces an eight-digit hex string and substring(6) keeps its last two
         // digits, so byte 0x0A becomes 0a rather than a.
         builder.append(Integer.toHexString(bytes[i] & 255 | -256).substring(6));
      }

      return "SHA1SHA1:" + builder.toString();
   }

   @Override
   public boolean verify() throws Exception {
      byte[] stored = this.decodeHash(this.encodedHash);
      // An empty mask means there is no challenge, so verification passes only when nothing is
      // stored.
      if(this.mask.length == 0) {
         return stored == null || stored.length <= 0;
      } else {
         HashAlgorithm digest = Digests.sha1();
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         stream.write(this.salt);
         stream.write(stored);
         byte[] candidate = digest.digest(stream.toByteArray());

         // XORs SHA-1(salt + stored) with the mask byte by byte; the mask needs at least as many
         // bytes as the 20-byte digest.
         for(int i = 0; i < candidate.length; ++i) {
            candidate[i] = (byte)(this.mask[i] ^ candidate[i]);
         }

         byte[] expected = digest.digest(candidate);
         // Passes only when the stored bytes equal SHA-1 of the masked digest, compared byte by
         // byte.
         if(stored.length == expected.length) {
            for(int i = 0; i < stored.length; ++i) {
               if(stored[i] != expected[i]) {
                  return false;
               }
            }

            return true;
         } else {
            return false;
         }
      }
   }

   private byte[] decodeHash(String hash) throws Exception {
      if(null == hash) {
         return null;
      } else if(hash.startsWith("aes256pk:")) {
         String encrypted = hash.substring("aes256pk:".length());
         if(this.aesEncryptor == null) {
            throw new Exception("AES256 Encryptor should be initialized.");
         } else {
            return this.aesEncryptor.decrypt(this.aesKey, PlatformUtils.decodeBytes(encrypted));
         }
      } else {
         if(hash.startsWith("SHA1SHA1:")) {
            hash = hash.substring("SHA1SHA1:".length());
         }

         ByteArrayOutputStream stream = new ByteArrayOutputStream();

         // starts at 1 to skip the leading '*'
         for(int i = 1; i < hash.length(); i += 2) {
            // Each pair of hex digits becomes one byte; for example *0aff yields the bytes 0x0a
            // and 0xff.
            Integer value = Integer.valueOf(hash.substring(i, i + 2), 16);
            byte b = value.byteValue();
            byte[] buffer = new byte[1];
            buffer[0] = b;
            stream.write(buffer);
         }

         return stream.toByteArray();
      }
   }
}
