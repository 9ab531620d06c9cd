/*
 * Builds the credential payload sent over BLE. It is a length-prefixed record of SSID and password
 * with a reserved byte and an additive checksum, zero-padded to the cipher block size and
 * encrypted with AES in CBC mode. All three setters must be called before build, which
 * dereferences each string. byteArrayToHex only formats bytes for logging.
 */
package com.xm.javalib;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DataBuilder {

    private static final String TAG = "DataBuilder";

    private String ssid;
    private String password;
    private String aesKey;

    public DataBuilder setSSID(String ssid) {
        this.ssid = ssid;
        return this;
    }

    public DataBuilder setPassword(String password) {
        this.password = password;
        return this;
    }

    public DataBuilder setAesKey(String aesKey) {
        this.aesKey = aesKey;
        return this;
    }

    public byte[] build() throws Exception {

        byte[] ssid_b = ssid.getBytes(StandardCharsets.UTF_8);
        // The total-length byte counts the two length bytes, both strings and the reserved byte,
        // but not itself or the checksum. With a 4-byte SSID and an 8-byte password it is 15, in a
        // 17-byte buffer. Each length is stored in one byte, so lengths over 255 wrap.
        byte[] pass_b = password.getBytes(StandardCharsets.UTF_8);
        //组合
        ByteBuffer byteBuffer = ByteBuffer.allocate(ssid_b.length + pass_b.length + 5);
        //总长度
        byteBuffer.put((byte) (ssid_b.length + pass_b.length + 3));
        //ssid长度
        byteBuffer.put((byte) ssid_b.length);
        //ssid
        byteBuffer.put(ssid.getBytes(StandardCharsets.UTF_8));
        //pass长度
        byteBuffer.put((byte) pass_b.length);
        //pass
        byteBuffer.put(password.getBytes(StandardCharsets.UTF_8));
        //预留
        byteBuffer.put((byte) 0);

        //CRC
        byteBuffer.put(crc(byteBuffer.array()));

        return aesEncode(byteBuffer.array());
    }

    /**
     * Sums with byte overflow, that is modulo 256. It receives the whole backing array while the
     * last slot is still zero, so the result is the sum of every byte before the checksum.
     */
    private byte crc(byte[] bs) {
        byte crc = 0;
        for (byte b : bs) {
            crc += b;
        }
        return crc;
    }

    private byte[] aesEncode(byte[] b) throws Exception {
        Cipher instance = Cipher.getInstance("AES/CBC/NoPadding");
        // differ ranges from 1 to the block size. A 17-byte record gets 15 zeros to make 32 bytes;
        // a length already a multiple of 16 still gets a full extra block of zeros.
        Integer differ = instance.getBlockSize() - (b.length % instance.getBlockSize());
        String key = aesKey;

        ByteBuffer byteBuffer = ByteBuffer.allocate(b.length + differ);
        byteBuffer.put(b);
        for (int i = 0; i < differ; i++) {
            byteBuffer.put((byte) 0);
        }

        // The key string's default-charset bytes are used as both key and IV, so the key must
        // encode to exactly 16 bytes for init to accept the IV.
        instance.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(key.getBytes()));
        byte[] bytes = instance.doFinal(byteBuffer.array());
        return bytes;
    }

    /**
     * Each byte becomes two lowercase hex digits followed by a space, so {0x0A, 0xFF} gives "0a ff
     * " with a trailing space; the mask removes sign extension from the shift.
     */
    public static String byteArrayToHex(byte[] byteArray) {
        StringBuilder stringBuilder = new StringBuilder();
        // 遍历字节数组，每个字节转成两个16进制字符，以空格分隔
        for (int i = 0, j = byteArray.length - 1; i <= j; i++) {
            // 取出这个字节的高4位，然后与0x0f与运算，得到一个0-15之间的数据，转成16进制字符
            stringBuilder.append(Character.forDigit(byteArray[i] >> 4 & 0x0f, 16));
            // 取出这个字节的低位，与0x0f与运算，得到一个0-15之间的数据，转成16进制字符
            stringBuilder.append(Character.forDigit(byteArray[i] & 0x0f, 16));
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }

}
