// Stand-in for the maker's cipher library (uz.yt.cipher): BouncyCastle's CipherOutputStream.
package uz.yt.cipher;

import java.io.OutputStream;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.io.CipherOutputStream;

public class EncoderCipherOutputStream extends CipherOutputStream {

    public EncoderCipherOutputStream(OutputStream os, BufferedBlockCipher cipher) {
        super(os, cipher);
    }
}
