// Stand-in for the maker's cipher library (uz.yt.cipher): builds BouncyCastle block ciphers by name.
package uz.yt.cipher;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import uz.yt.cipher.dto.CipherInfo;

public class CipherUtil {

    public static BufferedBlockCipher makeBlockCipher(CipherInfo cipherInfo, byte[] key, boolean forEncryption) {
        if (!"AES".equals(cipherInfo.getCipherEngine()) || !"CFB8".equals(cipherInfo.getStreamModeInfo().getMode())) {
            throw new IllegalArgumentException("Unsupported cipher: " + cipherInfo.getCipherEngine() + "/" + cipherInfo.getStreamModeInfo().getMode());
        }
        BufferedBlockCipher cipher = new DefaultBufferedBlockCipher(CFBBlockCipher.newInstance(AESEngine.newInstance(), 8));
        cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key), cipherInfo.getStreamModeInfo().getIv()));
        return cipher;
    }
}
